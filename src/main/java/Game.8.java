import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.nokia.mid.ui.FullCanvas;

public final class Game extends FullCanvas implements Runnable, CommandListener {

		public static short screenWidth = (short) 128;
		public static short screenHeight = (short) 128;
		public static short centerX;
		public static short centerY;
		public static int tileSize = 32;
		
		static Image frameImage;
		static Image frameImage2;
		static Image[] tileImages;
		static Image[] bgFrames;
		static Image[] barImages = new Image[6];
		
		static Image bgImage;
		static Image cursorImage;
		static Image backgroundImage2;
		static Image bannerImage;
		static Image bannerImage2;
		static Image[] buttonImages = new Image[2];
		static Image[] buttonImages2 = new Image[2];
		static Image[] arrowImages2 = new Image[2];
		static Image[] arrowImages3 = new Image[2];
		static Image bannerImage3;

		public static final byte[][] slotTable = new byte[][]{
			{3, 3, 1, 9},
			{2, 2, 0, 8}, 
			{7, 7, 5, 9},
			{6, 6, 4, 8},
			{14, 14, 10, 12},
			{13, 13, 10, 11},
			};

		static Image cornerImage;
		static Image backgroundImage;
		static Image[] digitImages = new Image[5];
		static Image[] iconImages = new Image[16];
		static Image[] arrowImages = new Image[4];
		static Image[] animFramesA = new Image[13];
		static Image[] animFramesB = new Image[13];
		static Image[] animFramesC = new Image[13];
		public static int counter;
		public static boolean[] flags;
		public static int selectedIndex2 = -1;
		public static int cursorX;
		public static int cursorY;
		public static String[] codeStrings = new String[] {"1248124821", "18241824"};
		public static Text resources;
		public static String[] labels;
		public static Font font = Font.getDefaultFont();
		/**
		 * One pixel of spacing is added between text lines.
		 */
		public static final int lineHeight = font.getHeight() + 1;
		public static final int baselineOffset = font.getBaselinePosition() + 6;
		public static int menuTop;
		public static int visibleRows;
		public static int firstLine;
		public static byte cancelScreen;
		public static byte screenState;
		public static byte menuType = -1;
		public static byte subState;
		public static byte selectedIndex;
		public static byte prevSelectedItem;
		public static int shakeTimer;
		public static boolean dialogOpen = false;
		
		public static boolean cameraLocked;
		public static byte filterMode;
		public static byte battlePhase;
		
		public static boolean fadingOut;
		public static boolean fadingIn;
		public static int fadeWidth;
		public static int animFrame;
		public static int scrollX = 0;
		public static int cursorRow;
		public static int listViewHeight;
		public static int listMaxScroll;
		public static boolean hasLabels;
		public static int scrollDirection = 0;
		public static boolean scrollActive;
		public static int battleResult;
		public static Vector availableItems = new Vector();
		public static byte chosenItem;
		public static boolean hintVisible;
		public static boolean errorScreen = false;
		private static Image splashImage;
		public static boolean campActive = false;
		public static ConfirmTexts battleData = new ConfirmTexts();
		public static boolean dirty;
		public static boolean gcPending = true;
	    public static short optionY = 70;
		public static byte choiceIndex;
		public static Unit activeActor;
		public static int columnIndex;
		public static int damageTaken;
		public static byte[][] menuLayout = new byte[][]{
			{3, 1, 0, 2, 4},
			{5, 6},
			{7, 8},
			};

		public final void setScreen(byte newMenu)
		{
			resetInput();
			clearCommands();

			int index = 0;
			hintVisible = true;

			// subState keeps the menu being left. Case 8 builds its confirm question from it.
			subState = menuType;
			menuType = newMenu;

			switch (newMenu) {
			    case 1:
			        showTextBox(Text.get(96), screenWidth - 18, -1, -1, 2);
			        setCommands(Text.get(6), null);
			        break;
			    case 2:
			    	dialogOpen = false;
			    	choiceIndex = 0;
			        showTextBox(Text.get(99), screenWidth - 18, -1, -1, 2);
			        drawInfoBox(optionY, true);
			        this.setCommands(Text.get(6), Text.get(9));
			        break;
			    case 3:
			        drawInfoBox(optionY, true);
			        showTextBox(Text.format(18, new String[]{activeActor.name, Unit.lastUnit.name,
			        	String.valueOf(Unit.stage), String.valueOf(Unit.spawnScore)}), screenWidth - 18, -1, -1, 2);
			    	setCommands(Text.get(6), Text.get(9));
			        break;
			    case 4:
			    	// Menu 4 opens no dialog of its own. It switches the whole screen to state 8.
			    	changeScreen((byte) 8);
			    	break;
			    case 5:
			        hintVisible = false;
			        drawInfoBox(optionY, true);
			        buildList();
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 6:
			        // With an empty queue only a message is shown and no list is built.
			        if (Unit.turnQueue.size() <= 0) {
			            hintVisible = true;
			            showTextBox(Text.get(106), screenWidth - 18, -1, -1, 2);
			        } else {
			        	drawInfoBox(optionY, true);
			            hintVisible = false;
			            // The queue is copied into availableItems, so this list holds the queue as
			            // it stood when the menu opened.
			            availableItems.removeAllElements();
			            for (int idx = 0; idx < Unit.turnQueue.size(); idx++)
			            {
			                byte[] entry = (byte[]) Unit.turnQueue.elementAt(idx);
			                availableItems.addElement(entry);
			            }
			            buildList();
			        }
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 7:
			        showTextBox(Text.get(104), screenWidth - 18, -1, -1, 2);
			        setCommands(Text.get(6), Text.get(9));
			        columnIndex = 2;
			        damageTaken = 0;
			        // This starts on row 0, column 2 of menuLayout.
			        choiceIndex = menuLayout[damageTaken][columnIndex];
			        break;
			    case 8:
			    {
			        StringBuffer buffer = new StringBuffer();
			        if (subState == 5) {
			            buffer.append(Text.strings[166 + chosenItem]);
			            buffer.append(Unit.getPrice(chosenItem));
			            buffer.append(Text.get(102));
			        } else if (subState == 6) {
			        	buffer.append(Text.get(103));
			        } else if (subState == 12) {
			        	buffer.append(Text.formatWith(107, Text.get(45)));
			        } else if (subState == 11) {
			        	buffer.append(Text.get(110));
						buffer.append(activeActor.name);
						buffer.append("?");
			        }
			        showTextBox(buffer.toString(), screenWidth - 18, -1, -1, 2);
			        
			        drawInfoBox(optionY, false);
			        setCommands(Text.get(6), Text.get(9));
			    }
			        break;
			        
			        
			    case 10:
			    	showTextBox(Text.strings[132 + choiceIndex] + Text.get(105), screenWidth - 18, -1, -1, 2);
			        drawInfoBox(optionY, true);
			        this.setCommands(Text.get(6), Text.get(9));
			        
			        break;
			    case 11:
			        if (Unit.turnQueue.size() > 0) {
			            drawInfoBox(optionY, false);
			            hintVisible = false;
			            availableItems.removeAllElements();
			            for (int idx = 0; idx < Unit.turnQueue.size(); idx++)
			            {
			                byte[] entry = (byte[]) Unit.turnQueue.elementAt(idx);
			                availableItems.addElement(entry);
			            }
			            buildList();
			        }
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 12:
			        drawInfoBox(optionY, false);
			        hintVisible = false;
			        availableItems.removeAllElements();
			        // Actions are listed before abilities. A selected index past the action count
			        // falls into the abilities.
			        for (int idx = 0; idx < activeActor.actions.size(); idx++)
			        {
			            byte[] entry = (byte[]) activeActor.actions.elementAt(idx);
			            availableItems.addElement(entry);
			        }
			        
			        for (int idx = 0; idx < activeActor.abilities.size(); idx++)
			        {
			            byte[] entry = (byte[]) activeActor.abilities.elementAt(idx);
			            availableItems.addElement(entry);
			        }
			        buildList();
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    case 13:
			        showTextBox(Text.get(81), screenWidth - 18, -1, -1, 2);
			        setCommands(Text.get(6), Text.get(9));
			        break;
			    default:
			        break;
			}
			shakeTimer = 0;
			selectedIndex = 0;
		}
		
		public final void buildList()
		{
			if (availableItems == null || availableItems.size() == 0) {
		        return;
		    }
			
		    // This reads selectedIndex as it stands before setScreen resets it to 0, which happens
		    // after its switch.
		    byte itemType = getListItemType(selectedIndex);
		    
		    scrollX = 0;
		    menuTop = 0;
		    hasLabels = false;

		    scrollActive = false;
		    battleResult = 0;
		    // The page height is taken from screenWidth, so the list pages are square.
		    listViewHeight = screenWidth;
		    cursorRow = (lineHeight << 1) + 2;

		    Text.lines = null;
		    Text.lines = Text.wrap(Text.strings[222 + itemType], screenWidth - 18, Game.font);
		    
		    // An empty description still counts as one full page.
		    if (Text.lines[0].equals("")) {
		        listMaxScroll = screenWidth;
		        return;
		    }

		    if (itemType >= 41 || itemType < 0)
		    {
		        if (Text.lines.length <= 1) {
		            listMaxScroll = listViewHeight;
		            return;
		        }
		        // The first wrapped line is left out of the page count here. Two lines fit per
		        // page and a leftover line adds a page. With width 128 and 4 lines, 3 counted
		        // lines give 256 + 1 * 128 = 384.
		        if ((Text.lines.length - 1) % 2 == 0)
		            listMaxScroll = screenWidth + (Text.lines.length - 1) / 2 * screenWidth;
		        else {
		            listMaxScroll = (screenWidth << 1) + (Text.lines.length - 1) / 2 * screenWidth;
		        }
		    }
		    else if (Text.lines.length % 2 == 0)
		    {
		        listMaxScroll = screenWidth + Text.lines.length / 2 * screenWidth;
		    }
		    else
		    {
		        // With width 128, 3 lines give 256 + 128 = 384. With 4 lines, the branch above
		        // gives 128 + 2 * 128 = 384.
		        listMaxScroll = (screenWidth << 1) + Text.lines.length / 2 * screenWidth;
		    }
		}
		
		public final void updateScroll2()
		{
			if (!this.scrollActive)
			{
		        	// Key 4 scrolls up only while menuTop > 0. Key 8 scrolls down only while
		        	// another page lies below. Neither key is read until the running scroll
		        	// finishes.
		        	if (this.isKeyPressed(4))
		            {
		                if (this.menuTop > 0)
		                {
		                    this.hasLabels = true;
		                    this.scrollDirection = -1;
		                    this.scrollActive = true;
		                }
		            }
		            else if (this.isKeyPressed(8) && this.menuTop + this.listViewHeight < this.listMaxScroll)
		            {
		                this.hasLabels = true;
		                this.scrollDirection = 1;
		                this.scrollActive = true;
		            }
			}

		    // scrolls one page in steps of a quarter page
		    if (this.hasLabels)
		    {
		        // Moves one quarter page per call. battleResult counts the distance moved, so four
		        // calls with height 128 and step 32 make exactly one page.
		        this.menuTop += this.scrollDirection * (this.listViewHeight >> 2);
		      	this.battleResult += this.listViewHeight >> 2;
		      	if (this.battleResult >= this.listViewHeight)
		        {
		    		// If the last quarter step overshoots, the excess is pulled back so the page
		    		// moves exactly listViewHeight. With height 130 the step is 32; the fifth step
		    		// brings the total to 160, so 30 is taken back, for a net 130.
		    		this.menuTop +=  -this.scrollDirection * (this.battleResult - this.listViewHeight);
		    		this.battleResult = 0;
		    		this.hasLabels = false;
		    		this.scrollActive = false;
		        }
		    }

		}
		/**
		 * Asking for the current state does nothing, so entry actions never run twice.
		 */
		public final void changeScreen(byte newState)
		{
				if (screenState == newState)
					return;
				
				resetInput();
				clearCommands();
				
				int index = 0;
				int type = this.screenState; 
				// Images only needed by the state being left are dropped before the next state
				// loads its own. The camp background is reloaded when state 7 is entered again.
				switch (type)
				{
				 case 7: 
					 backgroundImage = null;
					 dialogOpen = false;
					 availableItems.removeAllElements();
					 System.gc();
					 break;
				 case 12: 
					 bannerImage = null;
					 System.gc();
					 break;
				 default:
					 break;
				}
				
				type = newState;
				switch (type)
				{
				case 4: 
					System.gc();
					for (int i = 0; i < digitImages.length; i++)
			        {
			            if (digitImages[i] == null)
			            {
			                digitImages[i] = loadImage(new StringBuffer().append("title").append(i).toString());
			            }
			        }
					
			        // screenState is still the old state here, so coming back from text page 5
			        // keeps the current music playing.
			        if (screenState != 5) {
			        	playMusic(0, 0);
			        }
					this.buildMenuList((byte)1, false);
					this.setCommands(Text.get(6), null);
					 animFrame = 0;
					this.setZoom(1);
					break;
				 case 5: 
					 this.setCommands(null, Text.get(9));
					 // Rows shown are (screenHeight - 40) / lineHeight. With a 12-pixel font,
					 // lineHeight is 13, so 88 / 13 = 6 rows.
					 this.showTextBox(Text.get(10), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 break;
				 case 6: 
					 this.setCommands(null, Text.get(9));
					 this.showTextBox(Text.get(43), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 break;
				 case 7: 
					 campActive = true;
					 if (backgroundImage == null) {
			            backgroundImage = loadImage("camp");
					 }
			        // Shift binds looser than minus, so this is (screenHeight - height) / 2. An
			        // 88-pixel camp image on a 128 screen gives 20.
			        optionY = (short) (screenHeight - backgroundImage.getHeight() >> 1);
					 playMusic(5, 0);
			
					 this.setCommands(Text.get(6), null);
					 break;
				 case 8: 
					 playMusic(1, 1);
					 showIntro(this.getCursorX(), this.getCursorY());
					 setCommands(Text.get(8), null);
					 break;
				 case 10:
					 setScroll(0, lineHeight >> 1);
					 Unit.prepare(true);
					 break;
				 case 11:
					 campActive = false;
					 // Music changes only when dirty is set. Battle phase 2 picks track 3; any
					 // other phase picks track 2.
					 if (dirty) {
						 if (battlePhase == 2) {
							 playMusic(3, 0);
							 break;
						 }
						 playMusic(2, 0);
					 }
					 break;
				 case 12:
					 playMusic(4, 1);
					 setScroll(0, 50);
					 break;
				 case 14:
					 playMusic(5, 1);
					 // The index is counted back from the end of the string table. With 300
					 // strings it is 10.
					 showIntro(Text.strings.length - 1 - 289, -1);
					 break;
				 case 17: 
			        buildInfoMenu();
					this.setCommands(null, Text.get(9));
					 break;
				 case 18: 
					this.buildMenuList((byte)4, false);
					 this.setCommands(null, Text.get(9));
					 break;
				 case 19: 
					 stopMusic();
					 break;
				 case 22: 
				 case 23: 
					 this.setCommands(Text.get(6), Text.get(9));
					 break;
				 case 26: 
					 frameImage2 = null;
					 frameImage2 = this.loadImage("intro4");
					 Unit.spawnSpecialUnit(0, 0, (byte) 2);
					 Display.addText(19, 107, -1);
					 Display.addText(19, 108, -1);
					 Display.addText(0, 109, -1);
					 break;
				 case 27: 
					 playMusic(5, 0);
					 break;
				 case 28: 
					 this.setCommands(null, Text.get(9));
					 this.showTextBox(Text.get(44), screenWidth - 10, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 break;
				 case 29: 
					 if (battleData == null)
		                 battleData = new ConfirmTexts();
		
					 battleData.setMode(1);
					 this.setCommands(null, Text.get(9));
					 break;
				case 30: 
					 this.setCommands(Text.get(6), null);
					 break;
				 case 31: 
					 this.showTextBox(ConfirmTexts.text, screenWidth - 2, 30, screenHeight - 10, (screenHeight - 40) / lineHeight);
					 if (ConfirmTexts.type == 1 || ConfirmTexts.type == 3) {
			              this.setCommands(Text.get(6), null);
			          } else if (ConfirmTexts.type == 2) {
			              this.setCommands(Text.get(6), Text.get(9));
			          }
					 break;
				 case 32: 
					 if (battleData == null)
		                 battleData = new ConfirmTexts();
		
					 battleData.setMode(0);
					 this.setCommands(null, Text.get(9));
					 break;
				 case 33: 
					 this.setCommands(Text.get(6), null);
					 break;

				 default:
					 break;
				}
				
				
				// screenState still holds the state being left. Leaving 29 to 33 keeps
				// selectedIndex; any other exit saves it in prevSelectedItem and starts the new
				// screen at the top.
				if (screenState != 29 && 
						screenState != 30 && 
						screenState != 32 && 
						screenState != 33 && 
						screenState != 31)
				{
				    prevSelectedItem = selectedIndex;
				    selectedIndex = 0;
				}
				shakeTimer = 0;
				// cancelScreen records the state being left. It must be set before screenState is
				// overwritten.
				cancelScreen = screenState;
				screenState = newState;
				
		}
		
		/**
		 * Maps filterMode to a value passed to showIntro. Mode 0 depends on gcPending, and modes 7
		 * and unknown give -1.
		 */
		public final int getCursorX()
		{
			switch (filterMode)
			{
			case 0: 
				 if (gcPending) 
			     {
				 	return 0;
			     } else 
			     {
			    	 return 1;
			     }
			case 1: 
				 return 2;
			case 2: 
				 return 3;
			case 3: 
				 return 4;
			case 4: 
				 return 5;
			case 5: 
				 return 6;
			case 6: 
				 return 7;
			case 7: 
				 return -1;
			case 8: 
				 return 8;
			case 9: 
				 return 9;
			case 10: 
				 return 10;
			default:
				break;
			}
			return -1;
		}
		
		/**
		 * Only modes 0, 1 and 10 give a value; the rest give -1. Mode 0 gives 1 only when
		 * gcPending is false.
		 */
		public final int getCursorY()
		{
			switch (filterMode)
			{
			case 0: 
				 if (!gcPending) 
			     {
				 	return 1;
			     } 
				 return -1;
			case 1: 
				 return 2;
			case 10: 
				 return 3;
			default:
				break;
			}
			return -1;
		}
		
		
		/**
		 * serviceRepaints blocks until the pending paint has run.
		 */
		public final void repaintNow()
		{
			repaint();
			serviceRepaints();
		}
		/**
		 * shakeTimer doubles as the progress percent. The repaint is forced at once so the bar
		 * updates during blocking loads.
		 */
		public final void setProgress(int percent)
		{
			shakeTimer = percent;
			repaintNow();
		}
		
		public final void paint(Graphics g)
		{			
			// In the error state only the message is drawn and every other screen is skipped.
			if (errorScreen == true){
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				g.setColor(0xffffff);
				g.drawString(Text.get(16), centerX, centerY - 10, Graphics.TOP | Graphics.HCENTER);
				return;
			}
			this.paintScreen(g);
			// After each frame, less than 10000 free bytes forces a collection.
			if (Runtime.getRuntime().freeMemory() < 10000){
				System.gc();
			}
		}
		
		public final void paintScreen(Graphics g)
	  {
		    // While fading in, only the fade bar is drawn and the screen underneath is not
		    // painted.
		    if (this.fadingIn)
		    {
		        this.paintFadeIn(g);
		        return;
		    }
		
		    switch (screenState) {
		           case 1:  
		        	   paintSplash(g);
		        	   break;
		           case 2: 
		        	   paintIntro(g); 
		        	   break;
		           case 3:	
		        	   paintLoading(g);
		        	   break;
		           case 4:	
		        	   paintTitle(g); 
		        	   break;
		           case 5:
		           case 6:
		           case 28:	
		        	   paintTextPage(g);  
		        	   break;
		           case 7: 
		           paintBoard(g); 
		           break;
		           case 9: 
		           drawHelpScreen(g); 
		           break;
		           case 8:  
		           drawListScreen(g); 
		           break;
		           case 10:
		            drawTitleScreen(g); 
		            break;
		           case 11:
		            drawMapScreen(g);
		            break;
		           case 12: 
		        	   this.drawBattle(g); 
		        	   break;
		           case 14: 	
		        	   drawIntroScreen(g); 
		        	   break;
		
		           case 17:  
		        	   drawScrollList(g); 
		        	   break;
		           case 18: 
		        	   drawOptionsMenu(g);  
		        	   break;
		           case 19: 
		        	   drawTitle(g); 
		        	   break;
		           case 20:	
		           case 21:	
		        	   drawLoadingScreen(g); 
		        	   break;
		           case 22: 	
		           case 23: 	
		        	   drawSummaryScreen(g); 
		        	   break;
		       	
		           case 24:
		        	   drawHelpScreen(g);
		        	   break;   
		       	   case 25:  
		        	   drawPausedScreen(g);  
		        	   break;
		           case 26: 	
		        	   drawInfoScreen(g);  
		        	   break;
		       	   case 27: 	
		        	   drawResultScreen(g);  
		        	   break;	                     
		       	   case 29: 
		       	   case 32:	
			    	   drawLoadingBar(g);
			    	   break;		    	   
		       	   case 30:	
		       	   case 31:	
		       		   drawLangList(g);
		       		   break;	
		       	   case 33:	
		       		   drawConfirmMenu(g);
		       		   break;
		
		    }
			
			if (!Unit.boardLocked) {
		        if (screenState == 11)
		        {
		            // On the map the arrows stay above the bottom tile row. With the camera locked
		            // and tiles under 32 pixels, a 32-pixel strip is still kept clear.
		            if (cameraLocked)
		            {
		                if (tileSize < 32) {
		                	drawScrollArrows(g, screenHeight - 32);
		                } else {
		                	drawScrollArrows(g, screenHeight - tileSize);
		                }
		            }
		            else {
		            	drawScrollArrows(g, screenHeight - tileSize);
		            }
		
		        }
		        else {
		        	drawScrollArrows(g, screenHeight);
		        }
		    }
		    // The fade-out bar is drawn last so it covers the screen and the scroll arrows.
		    if (this.fadingOut)
		    {
		        this.paintFadeOut(g);
		        return;
		    }
	  }
		
		public final void paintFadeOut(Graphics g)
		{
			if (!this.fadingOut)
			{
				return;
			} 
			g.setClip(0, 0, screenWidth, screenHeight); 
			g.setColor(0x000000);
			g.fillRect(0, 0, this.fadeWidth, screenHeight);
		}
		
		public final void paintFadeIn(Graphics g)
		{
			if (!this.fadingIn)
			{
				return;
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x000000);
			g.fillRect(0, 0, this.fadeWidth, screenHeight);
		}
		
		public final void paintSplash(Graphics g )
		{
			this.fillScreen(g, 0xffffff);
			g.drawImage(splashImage, centerX, centerY, 3);
		}
		
		public final void paintIntro(Graphics g )
		{
			this.fillScreen(g, 0xffffff);
			g.drawImage(frameImage, centerX, centerY, 3);
		}

		public final void paintLoading(Graphics g)
	  {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			// The colour moves from black to orange as shakeTimer goes from 0 to 100.
			int blend = blendColor(0x000000, 0x00f7941d, shakeTimer, 100);
			int imageWidth = bannerImage2.getWidth();
			int imageHeight = bannerImage2.getHeight();
			int posX = (screenWidth - imageWidth) >> 1;
			int posY = ((screenHeight - imageHeight) >> 1) - 20;
			int gPos = posX;
			int y1 = posY;
			int w1 = 0;
			int w2 = 0;
			g.setColor(blend);
			g.fillArc(gPos, y1, imageWidth, imageHeight, 0, 360);
			if (bannerImage2 != null){
				g.drawImage(bannerImage2, gPos, y1, 0);					
			}
			int x = 0;
			int y = 0;
			// At 50 percent on a 128-wide screen the bar is 64 pixels long.
			int barWidth = (shakeTimer * screenWidth) / 100;
			g.setColor(0x00f7941d);
			g.drawString("" + shakeTimer + "%", centerX, posY + imageHeight + 5, Graphics.TOP | Graphics.HCENTER);
			g.fillRect(x, y + posY + imageHeight + 5 + lineHeight, barWidth, 2);
	  }

		public final void paintTitle(Graphics g)
	  {
			int x = 0;
			int y = 0;
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);

			// For animFrame 0 to 2 the clip band grows by 48 pixels per frame, revealing the logo
			// step by step.
			if (animFrame >= 0 && animFrame <= 2)
			{
				g.setClip(x, centerX - ((digitImages[0].getHeight() >> 3) * animFrame), screenWidth, 48 * animFrame);
			}
			else
			{
				g.setClip(x, y, screenWidth, screenHeight);
			}
			g.drawImage(digitImages[0], centerX, centerY, 3);
			if (animFrame >= 4)
			{
				g.drawImage(digitImages[1], centerX, centerY, 3);
			}
			if (animFrame >= 6)
			{
				// From frame 6 the image index is animFrame - 4. With five title images, only
				// frames 6 to 8 stay in range.
				g.drawImage(digitImages[( 2 + animFrame) - 6], centerX, centerY + (digitImages[1].getHeight() >> 1), 33);
			}
			int textMenu = screenHeight - baselineOffset;
			
			g.setColor(0x00f7941d);
			g.drawString(labels[selectedIndex], centerX, textMenu, 33);
			
			x = font.stringWidth(labels[selectedIndex]);
			// The left arrow is right-anchored 10 pixels left of the label. The right arrow is
			// left-anchored 10 pixels right of it, so both track the label width.
			int arrowLeftX = (centerX - (x >> 1)) - 10;
			y = ( textMenu - (lineHeight >> 1)) - 1;
			g.drawImage(arrowImages[2], arrowLeftX, y, 10);
			int arrowRightX = ( centerX + (x >> 1)) + 10;
			g.drawImage(arrowImages[3], arrowRightX, y, 6);
	  }

		public final void paintTextPage(Graphics g)
	  {
			int x = 0;
			int y = 0;
		    byte width = 0;
		    String title = Text.get(4) + (selectedIndex+1) + "/11";
		    if (screenState == 6) {
		    	title = Text.get(42);
		    } else if (screenState == 28) {
		    	title = Text.get(36);
		    }
		
		    this.clearScreen(g);
		    g.setColor(0xffffff);
		    int yPos = 25;
		    g.drawString(title, centerX, yPos, 33);
		    yPos = (yPos - (lineHeight >> 1)) - 1;
		    g.drawImage(arrowImages[2], arrowImages[2].getWidth(), yPos, 10);
		    x = screenWidth - arrowImages[3].getWidth();
		    g.drawImage(arrowImages[3], x, yPos, 6);
		    // The up arrow appears only when scrolled down. The down arrow appears only while
		    // lines remain below the last visible row.
		    if (firstLine > 0) {
		        // Anchors 40 and 36 are bottom-right and bottom-left at centerX, so the two arrows
		        // sit side by side at the bottom centre.
		        g.drawImage(arrowImages[0], centerX, screenHeight, 40);
		    }
		    if (firstLine < Text.lines.length - visibleRows) {
		        g.drawImage(arrowImages[1], centerX, screenHeight, 36);
		    }
		    int yOff = 30;
		    int maxLines = Text.lines.length;
		    // The loop stops at the last line even if fewer than visibleRows remain.
		    for (int idx = firstLine; idx < firstLine + visibleRows && idx < maxLines; idx++)
		    {
		    	g.drawString(Text.lines[idx], centerX, yOff, 17);
		        yOff += lineHeight;
		    }
		    y = arrowImages[2].getWidth() + (arrowImages[2].getHeight() >> 1);
		
		}
		/**
		 * Returns -1 for an empty list or an index past the end. Otherwise it returns the first
		 * byte of the entry as its type.
		 */
		public static final byte getListItemType(int index) {
		    if (availableItems == null || availableItems.size() <= 0) {
		        return -1;
		    }
		    if (index >= availableItems.size()) {
		        return -1;
		    }
		    byte[] item = (byte[]) availableItems.elementAt(index);
		    
		    return item[0];
		}

}
