import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsAtTheTitleMenu() throws Exception {
        GameHarness.startAtTitle(true);
        assertTrue(Game.labels.length > 0);
        MidletHarness.stop();
    }
}
