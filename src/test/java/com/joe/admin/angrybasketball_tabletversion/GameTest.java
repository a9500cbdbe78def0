/*
 * Robolectric tests that open MainActivity through the launcher intent and then drive the game one
 * frame at a time. A lifecycle callback registered before each test interrupts the game's own loop
 * threads as soon as onCreate returns, so every frame here comes from a direct call to Render.
 * Between frames the helpers place the net under the ball to catch it, or move it away so the ball
 * lands on a spike. The tests then check the ball's motion, the score and best labels, which views
 * are visible, the media players, and the best score kept in SharedPreferences. launch or
 * playAgain must run before any helper, because bind fills the shared fields.
 */
package com.joe.admin.angrybasketball_tabletversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Jobs 2 to 7, each from MainActivity as the launcher starts it. Each game loop is stopped as soon
 * as onCreate has started it, and the tests render every frame themselves.
 */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The five spike view ids; eachSpikeEndsTheRound... ends one round on each of them in turn.
     */
    private static final int[] SPIKES = {R.id.spike1, R.id.spike2, R.id.spike3, R.id.spike4, R.id.spike5};

    /**
     * These fields are set only by bind, which runs again after every launch and playAgain, so
     * they always refer to the current activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity game;
    private View ball, net;
    private int screenWidth, screenHeight;

    /** The game loop, an anonymous Thread of MainActivity's, runs until the round ends or an interrupt. */
    static List<Thread> gameLoops() {
        // Matches every live thread whose class is declared inside MainActivity, so any such
        // thread counts, not only the loop, and a thread that has already finished is not listed.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getEnclosingClass() == MainActivity.class)
                .collect(Collectors.toList());
    }

    /**
     * Interrupting only asks each loop to stop and does not wait; LaunchTest joins the threads
     * when it needs them gone.
     */
    static void stopGameLoops() {
        gameLoops().forEach(Thread::interrupt);
    }

    @Before
    public void registerHost() {
        // Gives every media source a 100 ms length and no preparation delay, so the game's sound
        // players can be prepared and started and isPlaying can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Registered before each test, so every activity created afterwards, including the one
        // playAgain leads to, has its loop stopped right after onCreate.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPostCreated(Activity activity, Bundle state) { stopGameLoops(); }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * Stops any loop still alive so it cannot keep rendering while a later test runs.
     */
    @After
    public void stopGameLoop() {
        stopGameLoops();
    }

    /**
     * setup() runs create through visible, so the layout is measured and bind reads real widths
     * and heights.
     */
    private void launch(int storedBest) {
        Application app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activity sees this best score when it is created;
        // the test assumes the game uses this file and key.
        bestStore().edit().putInt("HIGH_SCORE", storedBest).commit();
        // Uses the same intent the launcher would send, so the test starts at the real entry
        // point.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        bind();
    }

    private void bind() {
        game = controller.get();
        ball = game.findViewById(R.id.ball);
        net = game.findViewById(R.id.nett);
        // Used as the bounds of the ball's x and to choose the side the net dodges to.
        screenWidth = game.findViewById(R.id.myLayout).getWidth();
        screenHeight = game.findViewById(R.id.myLayout).getHeight();
    }

    private SharedPreferences bestStore() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("GAME_DATA", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) game.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return game.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Renders frames with the net moved under the ball first, as a player would, until done. */
    private void catchUntil(BooleanSupplier done) {
        // A 1,000-frame cap makes a ball that never meets the condition fail the test instead of
        // hanging it.
        for (int frame = 0; !done.getAsBoolean(); frame++) {
            assertTrue("not within 1,000 frames", frame < 1000);
            // The net moves to the ball's x before the frame is drawn, so the ball is over the net
            // when it reaches it.
            net.setX(ball.getX());
            game.Render();
        }
    }

    /**
     * Renders frames until the round ends: the net keeps away from a ball that lies wholly within
     * [left, right), and catches it anywhere else.
     */
    private void playUntilSpike(int left, int right) {
        for (int frame = 0; !shown(R.id.gameOver); frame++) {
            // The cap is higher because the round ends only when a randomly placed drop lands on a
            // spike.
            assertTrue("no spike within 10,000 frames", frame < 10_000);
            // Example: with a spike at 100 to 300 and a ball 80 wide at x 120, 120 >= 100 and 200
            // <= 300, so the net dodges.
            boolean dodge = ball.getX() >= left && ball.getX() + ball.getWidth() <= right;
            // A dodging net goes to the opposite edge: in a layout 480 wide, a ball at x 120 is
            // left of 240, so the net moves to 480 minus its width; a ball at 300 sends it to 0.
            net.setX(!dodge ? ball.getX() : ball.getX() < screenWidth / 2f ? screenWidth - net.getWidth() : 0);
            game.Render();
        }
    }

    private void playAgain() {
        game.findViewById(R.id.play).performClick();
        // Idling runs the work that the click posts to the main looper; bind then takes the
        // activity from the controller again, and the restart test expects that to be a new one.
        shadowOf(Looper.getMainLooper()).idle();
        bind();
    }

    private void touch(int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touch goes to the root layout, with y fixed at 200 and no meta state, so only x
        // matters for the drag.
        game.findViewById(R.id.myLayout).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, 200, 0));
    }

    @Test
    public void ballFallsFasterWithPointsAndReappearsAboveTheTop() {
        launch(0);
        game.Render();
        // The first frame puts the ball at y -100, just above the top, with a random x that keeps
        // it entirely on screen.
        assertEquals(-100, ball.getY(), 0);
        assertTrue(ball.getX() >= 0 && ball.getX() < screenWidth - ball.getWidth());

        // Each pair is points and the drop per frame at those points; for example, at 800 points
        // one Render moves the ball 66 px and at 801 it moves 88, so the speed steps up just past
        // 800.
        int[][] fallAtPoints = {{30, 10}, {100, 25}, {450, 45}, {800, 66}, {801, 88}};
        for (int[] fall : fallAtPoints) {
            game.points = fall[0];
            float y = ball.getY();
            game.Render();
            assertEquals("fall at " + fall[0] + " points", fall[1], ball.getY() - y, 0);
        }

        // A caught ball keeps falling through the net, so it eventually passes the bottom edge;
        // the next frame then puts it back at -100 with a new x.
        catchUntil(() -> ball.getY() > screenHeight);
        game.Render();
        assertEquals(-100, ball.getY(), 0);
        assertTrue(ball.getX() >= 0 && ball.getX() < screenWidth - ball.getWidth());
    }

    @Test
    public void draggingMovesTheNetAndATouchDownDoesNot() {
        launch(0);
        game.Render();
        float start = net.getX();
        // ACTION_DOWN alone leaves the net where it is, even 50 px away from it.
        touch(MotionEvent.ACTION_DOWN, start + 50);
        assertEquals(start, net.getX(), 0);
        // A move places the net's x exactly at the touch x, not offset from where the touch went
        // down.
        touch(MotionEvent.ACTION_MOVE, 123);
        assertEquals(123, net.getX(), 0);
    }

    @Test
    public void aCatchScoresEvenOnASpike() {
        launch(0);
        catchUntil(() -> game.points > 0);
        assertEquals("Score: 1", text(R.id.score));
        assertTrue(game.point.isPlaying());

        // The net lies over the spikes: the ball falls through both and the round goes on.
        catchUntil(() -> ball.getY() < 0);
        assertFalse(shown(R.id.gameOver));
        assertEquals("Score: " + game.points, text(R.id.score));
    }

    @Test
    public void aCatchPushesTheBallFurtherBetween31And99And101And399Points() {
        launch(0);
        // Points before the catch, and how far the ball moves in the frame after it: the fall at
        // the new points, plus 23 px, plus 15 px only at 31 to 99 and 101 to 399 points.
        int[][] moveAfterCatch = {{30, 25 + 23 + 15}, {99, 25 + 23}, {100, 45 + 23 + 15}, {399, 45 + 23}};
        for (int[] move : moveAfterCatch) {
            // Waits for a fresh drop above the top first, so the next catch happens at exactly
            // move[0] points.
            catchUntil(() -> ball.getY() < 0);
            game.points = move[0];
            // A catch adds a point, so the loop stops on the frame of the catch; for example, 30
            // becomes 31 and the next frame moves 25 + 23 + 15 = 63 px.
            catchUntil(() -> game.points != move[0]);
            float y = ball.getY();
            game.Render();
            assertEquals("after a catch at " + move[0] + " points", move[1], ball.getY() - y, 0);
        }
    }

    @Test
    public void eachSpikeEndsTheRoundAndTheStoredBestOnlyGoesUp() {
        for (int spike = 0; spike < SPIKES.length; spike++) {
            // Alternating a stored best of 1000 and 0 covers both cases: a best that is kept and
            // one that is raised.
            int storedBest = spike % 2 == 0 ? 1000 : 0;
            launch(storedBest);
            // Starting at 7 means the score beats a stored 0 even if no ball is caught during
            // play.
            game.points = 7;
            View target = game.findViewById(SPIKES[spike]);
            playUntilSpike(target.getLeft(), target.getRight());
            // A caught ball never ends the round, so the one that did lies over this spike.
            assertTrue(ball.getX() >= target.getLeft() && ball.getX() + ball.getWidth() <= target.getRight());

            // Catches during play may have raised points above 7, so the expected best is computed
            // after the round ends; for example, stored 0 with 9 points gives 9, while stored 1000
            // stays 1000.
            int best = Math.max(game.points, storedBest);
            assertEquals("Best: " + best, text(R.id.highScoreLabel));
            assertEquals(best, bestStore().getInt("HIGH_SCORE", -1));
            assertTrue(shown(R.id.highScoreLabel));
            // At game over the ball's image is removed while the view itself stays in the layout.
            assertNull(((ImageView) ball).getDrawable());
            assertTrue(game.lose.isPlaying());
            assertFalse(game.point.isPlaying());
            for (int id : SPIKES) {
                assertFalse(shown(id));
            }
            assertFalse(shown(R.id.nett));
            assertTrue(shown(R.id.play));
            assertTrue(shown(R.id.button));
        }
    }

    @Test
    public void playRestartsTheRoundAndKeepsTheStoredBest() {
        launch(0);
        game.points = 4;
        // A range of the whole screen makes the net dodge every ball, so the first ball to land on
        // any spike ends the round with 4 points, which becomes the stored best.
        playUntilSpike(0, screenWidth);
        MainActivity over = game;

        playAgain();
        assertNotSame(over, game);
        assertEquals("Score: 0", text(R.id.score));
        assertEquals(0, game.points);
        assertTrue(shown(R.id.ball) && shown(R.id.nett) && ((ImageView) ball).getDrawable() != null);
        for (int id : SPIKES) {
            assertTrue(shown(id));
        }
        assertFalse(shown(R.id.gameOver) || shown(R.id.play) || shown(R.id.button));
        // The restart resets the score to 0 but leaves the stored 4 in place.
        assertEquals(4, bestStore().getInt("HIGH_SCORE", -1));
    }

    @Test
    public void aWatchedAdAdds200PointsOnceAndTheStoredBestOnlyGoesUp() {
        // The stored best of 300 stays above the round's 0 and also above 200 after the reward, so
        // neither the label nor the store changes.
        launch(300);
        playUntilSpike(0, screenWidth);
        Button reward = game.findViewById(R.id.button);
        reward.performClick();
        assertEquals("Score: 200", text(R.id.score));
        assertEquals("Best: 300", text(R.id.highScoreLabel));
        assertEquals(300, bestStore().getInt("HIGH_SCORE", -1));
        assertEquals("POINTS HAVE BEEN REWARDED", reward.getText().toString());

        // A second click on the same game-over screen adds nothing, so the score stays 200.
        reward.performClick();
        assertEquals("Score: 200", text(R.id.score));

        playAgain();
        // A new round can be rewarded again: 150 + 200 = 350 passes the stored 300, so both the
        // label and the store rise to 350.
        game.points = 150;
        playUntilSpike(0, screenWidth);
        game.findViewById(R.id.button).performClick();
        assertEquals("Score: 350", text(R.id.score));
        assertEquals("Best: 350", text(R.id.highScoreLabel));
        assertEquals(350, bestStore().getInt("HIGH_SCORE", -1));
    }
}
