/*
 * Sets up a new game whose scene 11 halts on screen 122, the offer. It then checks both answers
 * that come back through screen 121. Without payment, the billing message carries the placeholder
 * ids and the game returns to the offer. With Billing.activated set, the game goes on to screen 6,
 * and scene 11 then runs to its end and adds 1000 gold. Both tests share one phone, booted once
 * with its loop stopped.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import engine.base.system.Billing;

public class ActivationTest {
    @BeforeClass
    public static void boot() throws Exception {
        Phone.bootStill();
        Phone.toMenu();
    }

    /**
     * Talks to the actor whose scene holds the gate until the offer opens.
     */
    private static void toGate() {
        WorldTest.newGame();
        Phone.screen.endScene();
        Phone.screen.startScene(11, true);
        // Presses 5 on every eighth frame (i % 8 == 7) and no key otherwise, so dialogue advances
        // while scene frames still play. The wait is capped at 400 frames.
        for(int i = 0; i < 400 && GameScreen.currentScreen != 122; i++) {
            Phone.frame(i % 8 == 7 ? 53 : 268435455);
        }
        assertEquals(122, GameScreen.currentScreen);
    }

    /**
     * Confirms the offer with -6 and waits for screen 121. It then frames until screen 120 shows
     * the answer, failing after 5 seconds.
     */
    private static void waitForAnswer() throws Exception {
        Phone.frame(-6);
        Phone.to(121);
        Phone.waitFor(new Phone.Check() {
            public boolean ok() {
                Phone.frame(268435455);
                return GameScreen.currentScreen == 120;
            }
        }, 5000);
    }

    @Test
    public void theGateAnswersUnpaidAndGoesBackToTheOffer() throws Exception {
        toGate();
        waitForAnswer();
        assertTrue(Billing.getMessage().indexOf("cpId=YOUR_CP_ID") >= 0);
        assertTrue(Billing.getMessage().indexOf("channelId=YOUR_CHANNEL_ID") >= 0);
        Phone.frame(-6);
        Phone.to(122);
        Phone.frame(-2);
        Phone.frames(40);
        assertEquals(122, GameScreen.currentScreen);
    }

    @Test
    public void oncePaidTheResultContinuesIntoTheGame() throws Exception {
        toGate();
        // The flag is set before the answer is asked for so it reads as paid. It is reset in
        // finally because the static flag is shared with the other test.
        Billing.activated = true;
        try {
            waitForAnswer();
            Phone.frame(-6);
            Phone.to(6);
            assertEquals(1, Phone.screen.world.getMode());
            // The gate no longer stops the scene.
            Phone.screen.endScene();
            int gold = Phone.screen.world.player.getGold();
            Phone.screen.startScene(11, true);
            for(int i = 0; i < 400 && Phone.screen.isSceneRunning(); i++) {
                Phone.frame(i % 8 == 7 ? 53 : 268435455);
            }
            assertEquals(6, GameScreen.currentScreen);
            assertEquals(gold + 1000, Phone.screen.world.player.getGold());
        } finally {
            Billing.activated = false;
        }
    }
}
