/*
 * Runs a falling-ball catching game on a portrait screen. A background thread wakes every 30 ms
 * and posts Render to the UI thread. Render moves the ball through changePos and then tests it
 * against the net and five spikes with hit-rectangle checks. A catch plays a sound, adds a point
 * and pushes the ball further down. A spike hit without a catch in the same frame shows the
 * game-over views, saves a new best in the GAME_DATA preferences and sets isCollide, which stops
 * the loop and any frames still queued. The play button restarts through recreate, a watched
 * rewarded video adds 200 points through onRewarded, and the net follows finger drags.
 */
package com.joe.admin.angrybasketball_tabletversion;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Timer;

public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {
    private RelativeLayout myLayout = null;
    /**
     * Read by the loop thread and written on the UI thread, hence volatile. Once true it ends the
     * loop and makes queued frames skip Render. Nothing in this class sets it back to false, so a
     * new game only comes from recreate building a fresh instance.
     */
    private volatile boolean isCollide = false;
    private Handler handler = new Handler();
    private Timer timer = new Timer();
    private ImageView nett = null;
    private ImageView ball = null;
    private ImageView spike1 = null;
    private ImageView spike2 = null;
    private ImageView spike3 = null;
    private ImageView spike4 = null;
    private ImageView spike5 = null;
    private ImageView gameOver = null;
    private TextView score = null;
    private TextView highScoreLabel = null;
    /**
     * Last touch x on the layout, written by the touch listener in changePos and copied to the
     * net's X while the finger moves.
     */
    public float x = 0;
    /**
     * Score of the current game; it starts at 0 in each new instance and raises both the fall
     * speed and the saved best.
     */
    int points=0;
    /**
     * Local copy of the stored best, reloaded from preferences each frame and in onRewarded before
     * each comparison.
     */
    int highScore = 0;
    MediaPlayer point, lose;
    private int screenWidth, screenHeight;
    /**
     * Ball position written to the view each frame; ballDownY grows by a step every frame, so the
     * step size is the fall speed in pixels per frame.
     */
    private float ballDownY, ballDownX;
    AdView mAdView;
    RewardedVideoAd rAd;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to portrait so the screen size read below stays the playing field for the whole
        // game.
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        // Requested at start so the video may be loaded by the time the reward button appears;
        // this activity is the listener, and its onRewarded grants the points.
        rAd = MobileAds.getRewardedVideoAdInstance(this);
        rAd.setRewardedVideoAdListener(this);
        rAd.loadAd("ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build());

        // Each player is made once and reused: point starts on each catch, lose on the game-over
        // frame, and onDestroy releases both.
        point = MediaPlayer.create(this,R.raw.ding);
        lose = MediaPlayer.create(this,R.raw.lose);

        // myLayout is the name of the 'RelativeLayout' in 'activity_main.xml'
        myLayout = findViewById(R.id.myLayout);

        // TextViews
        score = findViewById(R.id.score);
        highScoreLabel = findViewById(R.id.highScoreLabel);
        highScoreLabel.setVisibility(View.INVISIBLE);

        // ImageViews
        nett = findViewById(R.id.nett);
        ball = findViewById(R.id.ball);
        ball.setVisibility(View.VISIBLE);
        spike1 = findViewById(R.id.spike1);
        spike2 = findViewById(R.id.spike2);
        spike3 = findViewById(R.id.spike3);
        spike4 = findViewById(R.id.spike4);
        spike5 = findViewById(R.id.spike5);

        gameOver = findViewById(R.id.gameOver);
        gameOver.setVisibility(View.INVISIBLE);

        // Get the screen dimensions in pixels (px)
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point with the display size in pixels; changePos uses screenHeight to
        // see when the ball has left the bottom and screenWidth to pick a new column.
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Start the ball below the bottom edge so the first changePos sees getY() greater than
        // screenHeight and respawns it: ballDownX becomes a random column and ballDownY becomes
        // -100.
        ball.setX(-80.0f);
        ball.setY(screenHeight + 80.0f);

        // Hide buttons until the game is over
        Button reward = findViewById(R.id.button);
        reward.setVisibility(View.INVISIBLE);
        ImageButton play = findViewById(R.id.play);
        play.setVisibility(View.INVISIBLE);


        // Game loop: render a frame every 30 ms until the ball hits a spike
        new Thread(){
            @Override
            public void run() {
                try {
                    // The flag is read again before each post, so the loop ends within one 30 ms
                    // sleep after a spike hit.
                    while(!isInterrupted() && isCollide != true){
                        // About 33 frames a second; every speed in Render and changePos is pixels
                        // per frame, so changing this sleep changes how fast the ball falls.
                        Thread.sleep(30);
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                // Runnables posted before isCollide became true still run on the
                                // UI thread, so this second check keeps them from moving the ball
                                // after game over.
                                if(isCollide != true) {
                                    Render();
                                }
                            }
                        });
                    }
                    if(isCollide == true){
                        Thread.currentThread().interrupt();
                    }
                }catch (InterruptedException e){

                }
            }
        }.start();

    }

    /**
     * Leaving the screen, or a restart, ends the game loop as a spike does, so frames it has
     * already queued skip Render, and frees both players.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        isCollide = true;
        point.release();
        lose.release();
    }

    /**
     * One frame on the UI thread: move the ball, test the net, then each spike. Every spike test
     * also requires !goodCollided, so a ball touching the net and a spike in the same frame counts
     * as a catch, not a loss.
     */
    public void Render(){

        changePos();
        boolean goodCollided = Collision(nett,ball);
        if(goodCollided){
             point.start();
             // A catch moves the ball 23 px further down at once, on top of changePos's drop. The
             // count is compared after the increment, so going from 30 to 31 points also adds the
             // 15 below, 38 px in all.
             ballDownY +=  23;
             points++;
             score.setText("Score: " + points);
             if (points > 30 && points < 100){
                 ballDownY += 15;
             }
             if(points > 100 && points < 400){
                 ballDownY +=15;

             }
        }

        Intent passDataIntent = new Intent(getApplicationContext(),MainActivity.class);
        passDataIntent.putExtra("POINTS",points);

        final SharedPreferences settings = getSharedPreferences("GAME_DATA",MODE_PRIVATE);
        // Read fresh every frame, so the value compared at game over is whatever was last saved,
        // including a best written by onRewarded.
        highScore = settings.getInt("HIGH_SCORE",0);

        ImageButton play = findViewById(R.id.play);
        // The play button stays hidden until game over; recreate then builds a new instance, which
        // resets points, the flag and the loop.
        play.setOnClickListener(new View.OnClickListener() {
            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onClick(View v) {
                recreate();
            }
        });

        final Button reward = findViewById(R.id.button);
        reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows the video only when loaded; otherwise the tap does nothing. The reward
                // arrives later through onRewarded.
                if(rAd.isLoaded()){
                    rAd.show();
                }
            }
        });

        // Each spike branch runs the same game-over steps: show the end views and best, hide the
        // spikes and net, play the lose sound, and set isCollide. The branches are separate ifs,
        // so a ball overlapping two spikes runs the steps twice with the same result.
        if(spike1B(spike1,ball) && !goodCollided){
            gameOver.setVisibility(View.VISIBLE);
            ball.setImageDrawable(null);
            highScoreLabel.setVisibility(View.VISIBLE);

            // Strictly greater, so tying the best keeps the stored value and shows it. commit
            // writes synchronously, so the new best is stored before this frame ends.
            if(points > highScore){
                highScoreLabel.setText("Best: " + points);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("HIGH_SCORE",points);
                editor.commit();
            }else{
                highScoreLabel.setText("Best: " + highScore);
            }
            // Cuts off a catch sound still playing; point is not started again in this game
            // because isCollide ends the frames.
            point.stop();
            lose.start();
            spike1.setVisibility(View.INVISIBLE);
            spike2.setVisibility(View.INVISIBLE);
            spike3.setVisibility(View.INVISIBLE);
            spike4.setVisibility(View.INVISIBLE);
            spike5.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
            reward.setVisibility(View.VISIBLE);
            nett.setVisibility(View.INVISIBLE);
            isCollide = true;
        }

        // Same steps as the spike1 branch, in a different order; all of them land in the same UI
        // frame, so the order does not show.
        if(spike2B(spike2,ball) && !goodCollided){
            gameOver.setVisibility(View.VISIBLE);
            ball.setImageDrawable(null);
            reward.setVisibility(View.VISIBLE);
            highScoreLabel.setVisibility(View.VISIBLE);


            if(points > highScore){
                highScoreLabel.setText("Best: " + points);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("HIGH_SCORE",points);
                editor.commit();
            }else{
                highScoreLabel.setText("Best: " + highScore);
            }
            point.stop();
            lose.start();
            spike1.setVisibility(View.INVISIBLE);
            spike2.setVisibility(View.INVISIBLE);
            spike3.setVisibility(View.INVISIBLE);
            spike4.setVisibility(View.INVISIBLE);
            spike5.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
            nett.setVisibility(View.INVISIBLE);
            isCollide = true;
        }

        // Here the ball image is cleared after the sounds rather than first, with the same visible
        // result.
        if(spike3B(spike3,ball) && !goodCollided){
            gameOver.setVisibility(View.VISIBLE);
            reward.setVisibility(View.VISIBLE);
            highScoreLabel.setVisibility(View.VISIBLE);

            if(points > highScore){
                highScoreLabel.setText("Best: " + points);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("HIGH_SCORE",points);
                editor.commit();
            }else{
                highScoreLabel.setText("Best: " + highScore);
            }
            point.stop();
            lose.start();
            ball.setImageDrawable(null);
            spike1.setVisibility(View.INVISIBLE);
            spike2.setVisibility(View.INVISIBLE);
            spike3.setVisibility(View.INVISIBLE);
            spike4.setVisibility(View.INVISIBLE);
            spike5.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
            nett.setVisibility(View.INVISIBLE);
            isCollide = true;
        }
        if(spike4B(spike4,ball) && !goodCollided){
            gameOver.setVisibility(View.VISIBLE);
            ball.setImageDrawable(null);
            reward.setVisibility(View.VISIBLE);
            highScoreLabel.setVisibility(View.VISIBLE);

            if(points > highScore){
                highScoreLabel.setText("Best: " + points);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("HIGH_SCORE",points);
                editor.commit();
            }else{
                highScoreLabel.setText("Best: " + highScore);
            }

            point.stop();
            lose.start();
            spike1.setVisibility(View.INVISIBLE);
            spike2.setVisibility(View.INVISIBLE);
            spike3.setVisibility(View.INVISIBLE);
            spike4.setVisibility(View.INVISIBLE);
            spike5.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
            nett.setVisibility(View.INVISIBLE);
            isCollide = true;
        }

        // Last test of the frame; with isCollide set, no later Render changes the end screen.
        if(spike5B(spike5,ball) && !goodCollided){
            gameOver.setVisibility(View.VISIBLE);
            ball.setImageDrawable(null);
            reward.setVisibility(View.VISIBLE);
            highScoreLabel.setVisibility(View.VISIBLE);

            if(points > highScore){
                highScoreLabel.setText("Best: " + points);
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt("HIGH_SCORE",points);
                editor.commit();
            }else{
                highScoreLabel.setText("Best: " + highScore);
            }

            point.stop();
            lose.start();
            spike1.setVisibility(View.INVISIBLE);
            spike2.setVisibility(View.INVISIBLE);
            spike3.setVisibility(View.INVISIBLE);
            spike4.setVisibility(View.INVISIBLE);
            spike5.setVisibility(View.INVISIBLE);
            play.setVisibility(View.VISIBLE);
            nett.setVisibility(View.INVISIBLE);
            isCollide = true;
        }
    }



    @SuppressLint("ClickableViewAccessibility")
    public void changePos() {

        // Speed steps stack: each threshold passed adds its amount on top of the base 10 px. At
        // 120 points the ball drops 15 + 20 + 10 = 45 px a frame; above 800 it drops 15 + 20 + 21
        // + 22 + 10 = 88.
        if(points > 30){
            ballDownY+=15;
        }
        if(points > 100){
            ballDownY+=20;
        }
        if(points > 450){
            ballDownY+=21;
        }
        if(points > 800){
            ballDownY+=22;
        }

        ballDownY += 10;

        // getY() still holds the previous frame's position, since setY comes after. Once the ball
        // is past the bottom, this frame's steps are discarded: it returns at Y -100, above the
        // top, in a column from 0 to just under screenWidth minus the ball width, so it stays
        // fully on screen.
        if (ball.getY() > screenHeight) {
            ballDownX = (float) Math.floor(Math.random() * (screenWidth - ball.getWidth()));
            ballDownY = -100.0f;
        }

        ball.setY(ballDownY);
        ball.setX(ballDownX);

        // Returning true takes the whole gesture so move events keep arriving. Only ACTION_MOVE
        // moves the net, so a tap alone leaves it in place. The net's left edge, not its center,
        // goes to the finger's x.
        myLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                x = motionEvent.getX();
                if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                    nett.setX(x);
                }


                return true;
            }
        });
    }

    /**
     * getHitRect gives each view's bounds in its parent's coordinates, so the result is an
     * on-screen overlap only when both views share one parent. intersect is false for rectangles
     * that only touch at an edge. It also shrinks ballRect to the overlap, which does not matter
     * since it is a fresh local.
     */
    public  boolean Collision(ImageView nett, ImageView ball){

        Rect ballRect = new Rect();
        ball.getHitRect(ballRect);
        Rect nettRect = new Rect();
        nett.getHitRect(nettRect);

        return ballRect.intersect(nettRect);

    }

    /**
     * Same overlap test as Collision for one spike. The parameter hides the field, so whichever
     * view is passed in is tested.
     */
    public  boolean spike1B(ImageView spike1, ImageView ball){

        Rect spikeRect = new Rect();
        spike1.getHitRect(spikeRect);
        Rect ballRect = new Rect();
        ball.getHitRect(ballRect);

        return ballRect.intersect(spikeRect);
    }

    public  boolean spike2B(ImageView spike2, ImageView ball){

        Rect spikeRect = new Rect();
        spike2.getHitRect(spikeRect);
        Rect ballRect = new Rect();
        ball.getHitRect(ballRect);

        return ballRect.intersect(spikeRect);
    }

    public  boolean spike3B(ImageView spike3, ImageView ball){

        Rect spikeRect = new Rect();
        spike3.getHitRect(spikeRect);
        Rect ballRect = new Rect();
        ball.getHitRect(ballRect);

        return ballRect.intersect(spikeRect);
    }

    public  boolean spike4B(ImageView spike4, ImageView ball){

        Rect spikeRect = new Rect();
        spike4.getHitRect(spikeRect);
        Rect ballRect = new Rect();
        ball.getHitRect(ballRect);

        return ballRect.intersect(spikeRect);
    }

    public  boolean spike5B(ImageView spike5, ImageView ball){

        Rect spikeRect = new Rect();
        spike5.getHitRect(spikeRect);
        Rect ballRect = new Rect();
        ball.getHitRect(ballRect);

        return ballRect.intersect(spikeRect);
    }

    /**
     * Called by the ad SDK when the viewer earns the reward. It adds a fixed 200, ignoring the
     * item's amount, then runs the same best-score check as game over. A game ended at 12 with a
     * stored best of 50 becomes 212, and 212 is written as the new best.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        points += 200;
        score.setText("Score: " + points);

        Intent passDataIntent = new Intent(getApplicationContext(),MainActivity.class);
        passDataIntent.putExtra("POINTS",points);

        final SharedPreferences settings = getSharedPreferences("GAME_DATA",MODE_PRIVATE);
        highScore = settings.getInt("HIGH_SCORE",0);

        if(points > highScore){
            highScoreLabel.setText("Best: " + points);
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("HIGH_SCORE",points);
            editor.commit();
        }else{
            highScoreLabel.setText("Best: " + highScore);
        }
        final Button reward = findViewById(R.id.button);
        // The changed button text is the only notice that the points were added.
        reward.setText("POINTS HAVE BEEN REWARDED");
    }

    /**
     * This and the other empty callbacks change nothing: a failed load, a closed video or leaving
     * the app leaves the game as it is.
     */
    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }
}
