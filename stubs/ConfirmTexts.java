/*
 * Stand-in for the carrier's SMS billing service that the game reaches through ConfirmTexts
 * (screens 29 to 33): no registry serves it. It holds the texts of the purchase dialogue and
 * always answers unpaid, so the game takes its failure path; only a test's own call to
 * answerPaid may make it answer otherwise.
 */
public class ConfirmTexts {

    /** The yes/no question of screen 33: Game keeps the answer in record 0 and asks for the
     * offer after either answer, so it is a preference, not the purchase. */
    public static String prompt = "Nh\u1eadn tin x\u00e1c nh\u1eadn?";
    /** The offer shown on screen 31, and its commands: 1 or 3 OK, 2 OK and back. */
    public static String text;
    public static int type;
    /** 0 asking for the offer, 1 paying, 2 offer shown. */
    public static int mode;
    public static String defeatText = "Thanh to\u00e1n kh\u00f4ng th\u00e0nh c\u00f4ng.";
    public static String victoryText = "Thanh to\u00e1n th\u00e0nh c\u00f4ng.";

    private static boolean paid;

    /** Only tests call this. */
    static void answerPaid(boolean answer) {
        paid = answer;
    }

    public void setMode(int newMode) {
        mode = newMode;
        if (newMode == 1) {
            // A payment starts unanswered; an answer left from an earlier one must not count.
            Game.pendingDialog = 999;
        }
        final int asked = newMode;
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException ex) {
                }
                if (asked == 0) {
                    text = "G\u1eedi m\u1ed9t tin nh\u1eafn \u0111\u1ec3 m\u1edf quy\u1ec1n l\u01b0u game.";
                    type = 2;
                    mode = 2;
                    GameMIDlet.instance.game.changeScreen((byte) 31);
                } else {
                    Game.pendingDialog = paid ? 0 : -1;
                }
            }
        }.start();
    }

    public void reset() {
        mode = 0;
        Game.pendingDialog = 999;
    }
}
