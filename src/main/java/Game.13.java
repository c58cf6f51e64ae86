import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game extends FullCanvas implements Runnable, CommandListener
{ 
	
	
	public static short screenWidth=128;
	public static short screenHeight=128;
	public static short centerX;
	public static short centerY;
	public static int tileSize=32;
	
	static Image[] tileImages;
	static Image[] bgFrames;
	static Image[] barImages=new Image[6];
	static Image bgImage;
	static Image cursorImage;
	static Image[] badgeImages;
	static Image backgroundImage2;
	static Image bannerImage;
	static Image bannerImage2;
	static Image[] buttonImages=new Image[2];
	static Image[] buttonImages2=new Image[2];
	static Image[] arrowImages2=new Image[2];
	static Image[] arrowImages3=new Image[2];
	static Image bannerImage3;
	static Image shadowImage;
	static Image[] iconImages=new Image[16];
	static Image[] arrowImages=new Image[4];
	static Image[] animFramesA=new Image[13];
	static Image[] animFramesB=new Image[13];
	
	static public String[] labels;
	/**
	 * One pixel of spacing is added between text lines.
	 */
	final public static int lineHeight=font.getHeight()+1;
	final public static int baselineOffset=font.getBaselinePosition()+6;
     
	public static byte screenState;
	public static byte selectedIndex;
	public static int shakeTimer;
  	public static int cameraX;
	public static int cameraY;
	public static boolean bannerShaking;
	public static Vector candidateCells =new Vector();
  
	public static byte[][]grid=new byte[3][3];


	// Effect record: [1] x, [2] y, [3] frame counter.
   public final void drawSparkEffect(Graphics g, short[] m)
    {
		int startX = m[1];
		int startY = m[2];
		// In screen state 11 effect positions are relative to the map, so the camera offset is
		// added to get screen coordinates.
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}
		int width = this.bannerImage2.getWidth();
		int height = this.bannerImage2.getHeight();
		
		int bannerX = startX+12;
		int bannerY = startY -(height>>1);
		short isOpen = 0;

     	int x = bannerX, y = bannerY;
     	final int state = m[3];
		if (state < 2) {
     		g.drawImage(bannerImage2, x, y, 3);
		}  else if (state < 4) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[0], x, bannerY-(height>>1), 3);
		} else if (state < 6) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[1], x,bannerY-(height>>1), 3);
			g.drawImage(this.arrowImages3[0], bannerX+(width>>1)-5, bannerY-10, 3);
		} else if (state < 8) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[0], x, bannerY-(height>>1), 3);
			g.drawImage(this.arrowImages3[1], bannerX+(width>>1)-5, bannerY-10, 3);
			g.drawImage(this.arrowImages3[0], bannerX+(width>>1)-5, bannerY+10, 3);
		} else if (state < 10) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[1], x, bannerY-(height>>1), 3);
			g.drawImage(this.arrowImages3[0], bannerX+(width>>1)-5, bannerY-10, 3);
			g.drawImage(this.arrowImages3[1], bannerX+(width>>1)-5, bannerY+10, 3);
			g.drawImage(this.arrowImages3[0], bannerX, bannerY+(height>>1)-3, 3);
		} else if (state < 12) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[0], x, bannerY-(height>>1), 3);
			g.drawImage(this.arrowImages3[1], bannerX+(width>>1)-5, bannerY-10, 3);
			g.drawImage(this.arrowImages3[0], bannerX+(width>>1)-5, bannerY+10, 3);
			g.drawImage(this.arrowImages3[1], bannerX, bannerY+(height>>1)-3, 3);
			g.drawImage(this.arrowImages3[0], bannerX-(width>>1)+5, bannerY+10, 3);
		} else if (state < 14) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[1], x, bannerY-(height>>1), 3);
			g.drawImage(this.arrowImages3[0], bannerX+(width>>1)-5, bannerY-10, 3);
			g.drawImage(this.arrowImages3[1], bannerX+(width>>1)-5, bannerY+10, 3);
			g.drawImage(this.arrowImages3[0], bannerX, bannerY+(height>>1)-3, 3);
			g.drawImage(this.arrowImages3[1], bannerX-(width>>1)+5, bannerY+10, 3);
			g.drawImage(this.arrowImages3[0], bannerX-(width>>1)+5, bannerY-10, 3);
		} else if (state < 16) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[0], x, bannerY-(height>>1), 3);
			g.drawImage(this.arrowImages3[1], bannerX+(width>>1)-5, bannerY-10, 3);
			g.drawImage(this.arrowImages3[0], bannerX+(width>>1)-5, bannerY+10, 3);
			g.drawImage(this.arrowImages3[1], bannerX, bannerY+(height>>1)-3, 3);
			g.drawImage(this.arrowImages3[0], bannerX-(width>>1)+5, bannerY+10, 3);
			g.drawImage(this.arrowImages3[1], bannerX-(width>>1)+5, bannerY-10, 3);
		} else if (state < 18) {
			g.drawImage(bannerImage2, x, y, 3);
			g.drawImage(this.arrowImages3[1], x, bannerY - 5, 3);
			g.drawImage(this.arrowImages3[0], bannerX + 5, bannerY - 5, 3);
			g.drawImage(this.arrowImages3[1], bannerX + 5, bannerY + 5, 3);
			g.drawImage(this.arrowImages3[0], bannerX - 5, bannerY + 5, 3);
     	 } else if (state < 36) {
     		 Battle.effectRunning = true;
			// Hit offsets are re-rolled every fourth frame, so the impact mark jumps to a new spot
			// four times over this phase.
			if (state == 20 || state == 24 || state == 28 || state == 32) {
				Battle.hitOffsetX = (	nextRandom() % 12);
				Battle.hitOffsetY = (nextRandom() % 14);
			}
			if(Battle.hitLanded){
				// The hit is applied on frame 24 only, so damage lands once however long the phase
				// runs.
				if(state == 24){
					Battle.applyHit(Battle.target);
					if(Battle.targetDefeated){
						showMessage(5);
					}
				}
				x+=Battle.hitOffsetX;
				y+=Battle.hitOffsetY;
				// (state&3) is 0 or 1 on the first two frames of each group of four, so the two
				// impact images alternate every two frames.
				if((state&3)==0||(state&3)==1){
					g.drawImage(this.arrowImages2[0], x, y, 3);
				}else{
					g.drawImage(this.arrowImages2[1], x, y, 3);
				}
			}
     	}	else {
     		Battle.effectRunning = false;
     		Battle.effects.removeElement(m);
     	}
		m[3]++;
    }	

	public final void drawStrikeEffect(Graphics g, short[] m)
	{
		int startX = m[1];
		int startY = m[2];
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}
		final short state=m[3];
		
		int x = startX+12;
		int y = startY-4;
		int xOffs = 0, yOffs = 0, numFlames = 0;
		
		if (state < 2) {
			g.drawImage(backgroundImage2,centerX,startY,33);
			// The 13x13 clip shows one 13-pixel cell of the bannerImage3 strip; drawing it at x -
			// n*13 selects cell n, e.g. centerX-26 shows cell 2.
			g.setClip(centerX, startY-13, 13, 13);
			// Anchor 36 is BOTTOM|LEFT, 33 is BOTTOM|HCENTER and 3 is HCENTER|VCENTER.
			g.drawImage(bannerImage3, centerX-0,startY,36);
		} else if (state < 4) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(bannerImage3, centerX-13,startY,36);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2,x+7,startY,33);
		} else if (state < 6) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(bannerImage3,  centerX-26,startY,36);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2,x-7,startY,33);
			g.setClip(x-6, startY-13, 13, 13);
			g.drawImage(bannerImage3,  x-0,startY,36);
		} else if (state < 8) {
			g.setClip(centerX-6, startY-13, 13, 13);
			g.drawImage(bannerImage3,  centerX-39,startY,36);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2,x+7,startY,33);
			g.setClip(x, startY-13, 13, 13);
			g.drawImage(bannerImage3,  x-13,startY,36);
			
		} else if (state < 10) {
			g.drawImage(backgroundImage2,x,startY,33);
			g.setClip(x, startY-13, 13, 13);
			g.drawImage(bannerImage3,  x-26,startY,36);
		} else if (state < 12) { 
			 Battle.effectRunning = true;;
			g.setClip(x, startY-13, 13, 13);
			g.drawImage(bannerImage3,  x-39,startY,36);
			g.setClip(0, 0, screenWidth, screenHeight);
			
			x += xOffs;
			y += yOffs-9;
			if(Battle.hitLanded){
				// Damage is applied on frame 10 only, the first frame of this phase.
				if(state==12-2){
					Battle.applyHit(Battle.target);
					if(Battle.targetDefeated){
						showMessage(5);
					}
				}
				g.drawImage(this.arrowImages2[0], x, y, 3);
			}
		} else if (state < 14) {
			x += xOffs;
			y += yOffs-9;
			if(Battle.hitLanded){
				g.drawImage(this.arrowImages2[1], x, y, 3);
			}
		}else {
			 Battle.effectRunning = false;;
			 Battle.effects.removeElement(m);
		}
		
		// The clip must be reset before returning, since several branches leave it at 13x13 and
		// later drawing would be cut off.
		g.setClip(0, 0, screenWidth, screenHeight);
			
			
		
		m[3]++;
	}

	public final void drawTripleStrikeEffect(Graphics g, short[] m)
	{
		int startX = m[1];
		int startY = m[2];
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}		final short state=m[3];
		// The three stacked images overlap by 6 pixels, so each is placed one image height minus 6
		// above the last.
		int dy=this.backgroundImage2.getHeight()-6;
		int x = startX+12;
		int y = startY-4;
		int xOffs = 0, yOffs = 0, numFlames = 0;
		if (state < 2) {
			// On the first two frames anything is drawn only in screen state 12.
			if(screenState==12){
				x = centerX;
				g.drawImage(backgroundImage2,x,startY,33);
				g.drawImage(backgroundImage2,x-3,y-dy,33);
				g.drawImage(backgroundImage2,x+4,y-2*dy,33);
				x= centerX;
				g.setClip(x, y-13, 13, 13);
				g.drawImage(bannerImage3, x-0,y,36);
			}
		} else if (state < 4) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(bannerImage3, centerX-13,startY,36);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2,x+7,startY,33);
			g.drawImage(backgroundImage2,x+7-2,y-dy,33);
			g.drawImage(backgroundImage2,x+7-4,y-2*dy,33);
		} else if (state < 6) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(bannerImage3, centerX-26,startY,36);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2,x-7,startY,33);
			g.drawImage(backgroundImage2,x-7,y-dy,33);
			g.drawImage(backgroundImage2,x-7+3,y-2*dy,33);

			g.setClip(x-6, y-13, 13, 13);
			g.drawImage(bannerImage3,  x-0,y,36);
		} else if (state < 8) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(bannerImage3, centerX-13,startY,36);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2,x+7,startY,33);
			g.drawImage(backgroundImage2,x+7-2,y-dy,33);
			g.drawImage(backgroundImage2,x+7-4,y-2*dy,33);
		} else if (state < 10) {
			g.setClip(centerX, startY-13, 13, 13);
			g.drawImage(bannerImage3, centerX-26,startY,36);
			
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(backgroundImage2,x-7,startY,33);
			g.drawImage(backgroundImage2,x-7,y-dy,33);
			g.drawImage(backgroundImage2,x-7+3,y-2*dy,33);
			g.setClip(x-6, y-13, 13, 13);
			g.drawImage(bannerImage3,  x-0,y,36);
		} else if (state < 12) {
			 Battle.effectRunning = true;;
			
			x += xOffs;
			g.setClip(x, y-13, 13, 13);
			g.drawImage(bannerImage3,  x-26,y,36);
		} else if (state < 26) {
			 Battle.effectRunning = true;;
			if (state == 14 || state == 18 || state == 22 || state == 26) {
				Battle.hitOffsetX = (	nextRandom() % 12);
				Battle.hitOffsetY = (nextRandom() % 14);
			}
			if(Battle.hitLanded){
				// Damage is applied on frame 18 only.
				if(state==12+6){
					Battle.applyHit(Battle.target);
					if(Battle.targetDefeated){
						showMessage(5);
					}
				}
				x+=Battle.hitOffsetX;
				y+=-18+Battle.hitOffsetY;
				if((state&3)==0||(state&3)==1){
					g.drawImage(this.arrowImages2[0], x, y, 3);
				}else{
					g.drawImage(this.arrowImages2[1], x, y, 3);
				}
			}
		} else {
			 Battle.effectRunning = false;;
			Battle.effects.removeElement(m);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		m[3]++;
	}

	public final void drawBlastEffect(Graphics g, short[] m)
	{
		int startX = m[1];
		int startY = m[2];
		if(screenState==11){
			startX+=cameraX;
			startY+=cameraY;
		}
		final short state=m[3];
		int len=this.buttonImages2[0].getHeight();
		int x = startX+12, y = startY;
		int xOffs = 0, yOffs = 0, numFlames = 0;
		if (state < 20) {
			 Battle.effectRunning = true;;
			startDelay(400);
			if((state&3)==0||(state&3)==1){
				g.drawImage(this.buttonImages2[0],x,y,33);
				g.drawImage(this.buttonImages[0],x,y+2-len,33);
			}else{
				g.drawImage(this.buttonImages2[1],x,y,33);
				g.drawImage(this.buttonImages[0],x,y+4-len,33);
			}
		} else if (state < 30) {
			bannerShaking=false;
			x-=6;
			int index=0;
			// Picks the strip cell: frames 20-23 give cell 0, 24-25 cell 1, 26-27 cell 2, 28-29
			// cell 3.
			if (state < 24) {index=0;} 
			 else if (state < 26) {index=1;} 
			 else if (state < 28) {index=2;} 
			 else if (state < 30) {index=3;}
			g.setClip(x, y-13, 13, 13);
			g.drawImage(bannerImage3, x-index*13,y,36);
		} else if (state < 34) {
			x += xOffs;
			y += yOffs;
			if(Battle.hitLanded){
				// Damage is applied on frame 30, the first frame of this phase; the record is
				// removed at frame 34.
				if(state==22+8){
					Battle.applyHit(Battle.target);
					if(Battle.targetDefeated){
						showMessage(5);
					}
				}
				if((state&3)==0||(state&3)==1){
					g.drawImage(this.arrowImages2[0], x, y-18, 3);
				}else{
					g.drawImage(this.arrowImages2[1], x, y-18, 3);
				}
			}
		} else {
			 Battle.effectRunning = false;;
			Battle.effects.removeElement(m);
			
			
			
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		m[3]++;
	}
	
	/**
	 * Draws the effect over every living unit in candidateCells; this effect applies no damage
	 * itself.
	 */
	public final void drawAreaBlastEffect(Graphics g, short[] m)
	{
		int xOffs = 0, yOffs = 0, numFlames = 0;
		final short state=m[3];
		int len=this.buttonImages2[0].getHeight();
		if (state < 20) {
			startDelay(400);
			// candidateCells holds Unit objects; dead units are skipped but stay in the list.
			for(int j=0;j<candidateCells.size();j++){
				Unit unit=(Unit)candidateCells.elementAt(j);
				if(!unit.alive){
					continue;
				}
				// The +12 and +24 offsets match those used in drawBlastEffect for a single target.
				int x = unit.pixelX +cameraX+12, y = unit.pixelY +cameraY+24;
				if((state&3)==0||(state&3)==1){
					g.drawImage(this.buttonImages2[0],x,y,33);
					g.drawImage(this.buttonImages[0],x,y+2-len,33);
				}else{
					g.drawImage(this.buttonImages2[1],x,y,33);
					g.drawImage(this.buttonImages[0],x,y+4-len,33);
				}
			}
		} else if (state < 30) {

			bannerShaking=false;
			for(int j=0;j<candidateCells.size();j++){
				Unit unit=(Unit)candidateCells.elementAt(j);
				if(!unit.alive){
					continue;
				}
				int x = unit.pixelX +cameraX+12-6, y = unit.pixelY +cameraY+24;
				int index=0;
				if (state < 24) {index=0;} 
				 else if (state < 26) {index=1;} 
				 else if (state < 28) {index=2;} 
				 else if (state < 30) {index=3;}
				 g.setClip(x, y-13, 13, 13);
				 g.drawImage(bannerImage3, x-index*13,y,36);
			}
		} else {
			 Battle.effectRunning = false;;
			Battle.effects.removeElement(m);
			
			
			
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		m[3]++;
	}

	public final void drawFlashEffect(Graphics g, short[] m)
	{
		int xOffs = 0, yOffs = 0, numFlames = 0;
		final short state=m[3];
		int len=this.buttonImages2[0].getHeight();
		// Blacking out the screen on frames 1, 3 and 5 gives three flashes before message 10 is
		// shown on frame 6; the record is removed at frame 36.
		if (state ==1||state==3||state==5) {
			 g.setColor(0);
			 g.fillRect(0, 0,screenWidth, screenHeight);
		}
		if (state == 6) {
			this.showMessage(10);
		}
		if (state == 6*6) {
			 Battle.effectRunning = false;;
			Battle.effects.removeElement(m);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		m[3]++;
	}
	 
	public final void drawInstantEffect(Graphics g, short[] m)
	{
		int xOffs = 0, yOffs = 0, numFlames = 0;
		final short state=m[3];
		
		// Damage is applied on frame 0; the record then stays for ten frames so effectRunning
		// holds the battle until frame 10.
		if (state ==0) {
			Unit.setActiveUnit(Battle.actor);
			 Battle.effectRunning = true;;
			if(Battle.hitLanded){
				Battle.applyHit(Battle.target);
			}
		}
		if (state == 10) {
			 Battle.effectRunning = false;;
			Battle.effects.removeElement(m);
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		m[3]++;
	}
	
	
	public final void paintGame(Graphics g) {
		this.drawGame(g);
	}
	
	public final void drawListScreen(Graphics g) {
		this.clearScreen(g);
		int xOffset = 0;
		int yOffset = 0;
		Image img = null;
		String title=Text.get(2);
		if(screenState==22){
			title=Text.get(1);
		}
		drawPanel(g, xOffset, yOffset, screenWidth, baselineOffset + 3, 1);
		g.setColor(0xffffff);
		g.drawString(title, centerX, 3, 17);

		// h is the space left after the title, four text lines and 20 pixels; half of it is added
		// to centre the block. It is clamped at 0 so a small screen never pushes the text upward.
		int y = baselineOffset + 5, h = this.screenHeight -y-(this.lineHeight<<2)-20;
		int delta=h>>1;
		if(delta<0){
			delta=0;
		}
		y+=delta;
		g.drawString(Text.format(91,String.valueOf(selectedIndex+1)), centerX, y, 17);
		g.drawImage(this.arrowImages[2], 5, y + (this.lineHeight>>1), 6);
		g.drawImage(this.arrowImages[3], screenWidth-5, y + (this.lineHeight>>1), 10);
		y+=this.lineHeight+3;
		
		drawPanel(g, xOffset, y, screenWidth, (this.lineHeight)*3+6, 1);
		g.setColor(0xffffff);
		// selectedIndex indexes a 3x3 grid, so it must stay within 0..2. A nonzero first byte
		// marks a filled slot, and byte 1 picks text 112 onward.
		if(grid[selectedIndex][0]!=0){
			y=y+3+(this.lineHeight>>1);
			g.drawString(Text.get(112+grid[selectedIndex][1]) , centerX, y, 17);
			y=y+this.lineHeight;
			g.drawString(Text.format(35, String.valueOf(grid[selectedIndex][2])) , centerX, y, 17);
		}else{
			y=y+this.lineHeight;
			g.drawString(Text.get(92) , centerX, y, 17);
		}
	}


	public final void drawLoadingScreen(Graphics g) {
		clearScreen(g);
		String text;
		int barWidth = 100;
		// With the default 128-pixel width the bar starts at (128-100)>>1 = 14.
		int left = (screenWidth - barWidth)>>1;
		final short state = 0;
		final short scrollY = 0;
		text = Text.get(20);
		if(screenState==20){
			text = Text.get(21);
		}
		int y = centerY+10;
		if(barImages[0]!=null){
			g.drawImage(barImages[0], left, y,  36);
			g.setColor(0xffffff);
			// The label starts 53 pixels into the bar, just past the middle, when the bar image is
			// present.
			g.drawString(text, left + 50 + 3, y, 36);
		}else{
			g.setColor(0xffffff);
			g.drawString(text, centerX, y, 33);
		}
		y+=2;
		g.setColor(0x6ecc);
		g.fillRect(left -2, y, barWidth+4, 8);
		g.setColor(0xeef0f1);
		g.fillRect(left -1, y+1, barWidth+2, 6);
		g.setColor(0x6ecc);
		// shakeTimer is the filled width in pixels, so it must stay within 0..100 to stay inside
		// the frame.
		g.fillRect(left, y+2, shakeTimer, 4);

	}

	// Maps a key code to the game's key bit.
	private final int getKeyMask(final int action)
	{
		switch (action)
		{
			// -7 and -6 are the FullCanvas soft key codes.
			case -7:
				return 2048;

			case -6:
				return 1024;

			case Canvas.KEY_POUND:
				return 524288;

			case Canvas.KEY_STAR:
				return 262144;

			// Digit keys are tested before game actions, so 2, 8, 4, 6 and 5 give the same bits as
			// UP, DOWN, LEFT, RIGHT and FIRE.
			case Canvas.KEY_NUM0:
				return 32;

			case Canvas.KEY_NUM1:
				return 64;

			case Canvas.KEY_NUM2:
				return 1;

			case Canvas.KEY_NUM3:
				return 128;

			case Canvas.KEY_NUM4:
				return 4;

			case Canvas.KEY_NUM5:
				return 16;

			case Canvas.KEY_NUM6:
				return 8;

			case Canvas.KEY_NUM7:
				return 256;

			case Canvas.KEY_NUM8:
				return 2;

			case Canvas.KEY_NUM9:
				return 512;

			default: break;
		}

		// If Key code mappings didn't match, check the gameAction mappings
		switch (getGameAction(action))
		{
			case Canvas.UP:
				return 1;
			case Canvas.LEFT:
				return 4;
			case Canvas.RIGHT:
				return 8;
			case Canvas.DOWN:
				return 2;
			case Canvas.FIRE:
				return 16;
			default:
				break;

		}
		return 0;
	}	

   /**
    * Inverse of getKeyMask for the digit bits 1..512. Any other value, including the soft key and
    * # or * bits, leaves i at 0.
    */
   public final String getKeyMaskName(final int j)
    {
        int i = 0;

        switch (j)
        {
            case 1:
                i = Canvas.KEY_NUM2;  //       0000 0000 0000 0000 0000 0000 0000 0001;
                break;

            case 2:
                i = Canvas.KEY_NUM8;  //       0000 0000 0000 0000 0000 0000 0000 0010;
                break;

            case 4:
                i = Canvas.KEY_NUM4;  //       0000 0000 0000 0000 0000 0000 0000 0100;
                break;

            case 8:
                i = Canvas.KEY_NUM6;  //       0000 0000 0000 0000 0000 0000 0000 1000;
                break;

            case 16:
                i = Canvas.KEY_NUM5;  //       0000 0000 0000 0000 0000 0000 0001 0000;
                break;

            case 256:
                i = Canvas.KEY_NUM7;  //     0000 0000 0000 0000 0000 0001 0000 0000;
                break;

            case 512:
                i = Canvas.KEY_NUM9;  //     0000 0000 0000 0000 0000 0010 0000 0000;
                break;

            case 64:
                i = Canvas.KEY_NUM1;  //     0000 0000 0000 0000 0000 0000 0100 0000;
                break;

            case 128:
                i = Canvas.KEY_NUM3;  //     0000 0000 0000 0000 0000 0000 1000 0000;
                break;

            case 32:
                i = Canvas.KEY_NUM0;  //     0000 0000 0000 0000 0000 0000 0010 0000;
                break;

            default:
                break;


        }
		return this.getKeyName(i);
    }
	}
