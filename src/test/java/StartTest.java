import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAtTheTitleMenu() throws Exception {
        MidletHarness.deleteRecordStores();
        MidletHarness.start("GameMIDlet");
        MidletHarness.waitFor("the title menu", 20000, new MidletHarness.Condition() {
            public boolean holds() {
                return Game.screenState == 4;
            }
        });
        assertTrue(Game.labels.length > 0);
        MidletHarness.stop();
    }
}
