/*
 * A single Robolectric test that follows one launch from start to finish. It first checks the
 * screen as onCreate leaves it. Then it runs the rest of the lifecycle and lets the game's own
 * loop thread render in real time. While it waits, the test keeps the net on the far side of the
 * ball until a spike ends the round, then checks that the ball stops, that the loop threads end,
 * and that destroying the activity releases both media players.
 */
package com.joe.admin.angrybasketball_tabletversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Job 1: the launcher opens the game, and its own loop renders frames until the ball meets a spike,
 * then ends.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Interrupts the loop if the test fails early, so the thread does not outlive the test.
     */
    @After
    public void stopGameLoop() {
        GameTest.stopGameLoops();
    }

    @Test
    public void launcherOpensTheGameWhoseLoopRendersUntilASpike() throws InterruptedException {
        // Set here because this class has no @Before; it lets the game's players prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        // Only create() runs at first, so the checks below see the views exactly as onCreate
        // leaves them.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).create();
        MainActivity game = controller.get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());
        assertEquals("Score: 0", ((TextView) game.findViewById(R.id.score)).getText().toString());
        for (int id : new int[] {R.id.ball, R.id.nett, R.id.spike1, R.id.spike2, R.id.spike3, R.id.spike4, R.id.spike5}) {
            assertEquals(View.VISIBLE, game.findViewById(id).getVisibility());
        }
        for (int id : new int[] {R.id.highScoreLabel, R.id.gameOver, R.id.play, R.id.button}) {
            assertEquals(View.INVISIBLE, game.findViewById(id).getVisibility());
        }
        // The rewarded ad already reports loaded after create, because the stub loads it before
        // loadAd returns.
        assertTrue(game.rAd.isLoaded());

        // No lifecycle callback is registered in this class, so the loop that onCreate started
        // keeps running and renders on its own.
        controller.start().postCreate(null).resume().visible();
        View ball = game.findViewById(R.id.ball);
        View net = game.findViewById(R.id.nett);
        View gameOver = game.findViewById(R.id.gameOver);
        int width = game.findViewById(R.id.myLayout).getWidth();
        // The loop runs on its own thread in real time, so the limit is 20 seconds of wall-clock
        // time rather than a frame count.
        for (long end = System.currentTimeMillis() + 20_000; gameOver.getVisibility() != View.VISIBLE; ) {
            assertTrue("the loop rendered no spike in time", System.currentTimeMillis() < end);
            net.setX(ball.getX() < width / 2 ? width - net.getWidth() : 0);
            Thread.sleep(30);
            // The sleep gives the loop time to render; idling runs what has been posted to the
            // main looper, so the views are up to date before the next check.
            shadowOf(Looper.getMainLooper()).idle();
        }
        float y = ball.getY();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        // The ball's y is unchanged after another 100 ms, which shows no frame was rendered after
        // the round ended.
        assertEquals(y, ball.getY(), 0);

        // The loop ends with the round, and leaving the screen frees both players.
        for (Thread loop : GameTest.gameLoops()) {
            loop.join(1000);
            assertFalse("the loop runs on after the round", loop.isAlive());
        }
        controller.pause().stop().destroy();
        // END is the state a player enters once released, so destroy frees both the point and lose
        // players.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.point).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(game.lose).getState());
    }
}
