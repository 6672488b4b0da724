/*
 * Adapts the player screen for plain playback. On a first launch it starts playing from frame 0
 * shortly after the surface is ready. It hides the control bar with a delayed slide while playing
 * and slides it back on pause. On close or back it returns the current frame to the caller. The
 * play button gets its listener only when a loaded scene is saved, and PlaybackEventHandler
 * replaces the base event handler after the base onCreate.
 */
package org.torravia.scene;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ToggleButton;

import com.poppytoons.demo.R;

public class PlaybackActivity extends PlayerActivity
{
    /**
     * True on a fresh launch; onSaveInstanceState always stores false, so a recreated activity
     * does not autoplay again.
     */
    private Boolean startPlayback = true;

    private class PlayButtonListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
            if (((ToggleButton)view).isChecked())
            {
                player.play();
            }
            else
            {
                player.pause();
            }
        }
    }

    @Override
    protected void saveScene()
    {
        // The base save stores the scene and sets the seek range; the button has no click listener
        // until this runs after a scene is loaded.
        super.saveScene();
        View v = findViewById(R.id.player_play_button);
        v.setOnClickListener(new PlayButtonListener());
    }

    @Override
    protected void closePlayer()
    {
        // Returns the rounded current frame as CURRENT_FRAME with RESULT_OK; the base version's
        // task cancelling and temp clearing do not run on this path.
        Intent intent = new Intent();
        intent.putExtra("CURRENT_FRAME", player.getRoundedFrame());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back goes through closePlayer so the caller receives the frame result.
        closePlayer();
    }

    protected class PlaybackEventHandler extends SceneEventHandler
    {
        private final ToggleButton playButton;
        private final View controlLayout;

        protected PlaybackEventHandler()
        {
            playButton = (ToggleButton) findViewById(R.id.player_play_button);
            controlLayout = findViewById(R.id.player_control_layout);
        }

        @Override
        public void onSurfaceReady()
        {
            // The base handler queues the image load first; playback then starts from frame 0
            // after 50 ms on the main thread.
            super.onSurfaceReady();
            if (startPlayback)
            {
                startPlayback = false;
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        player.setCurrentFrame(0.0f);
                        player.play();
                    }
                }, 50);
            }
        }

        @Override
        public void onPlay()
        {
            super.onPlay();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // The controls stay visible for the configured delay, then slide down and become
            // invisible when the animation ends.
            hideWithAnimation(controlLayout,
                    AnimationUtils.loadAnimation(PlaybackActivity.this, R.anim.animator_move_down),
                    getResources().getInteger(R.integer.player_hide_animation_time));
            playButton.setChecked(true);
        }

        @Override
        public void onPause()
        {
            super.onPause();

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            showWithAnimation(controlLayout,
                    AnimationUtils.loadAnimation(PlaybackActivity.this, R.anim.animator_move_up));
            playButton.setChecked(false);
        }

        protected void hideWithAnimation(View view, Animation anim, int hideDelay)
        {
            // setAnimation with a start time in the future, rather than startAnimation, makes the
            // hide begin hideDelay ms later.
            anim.setStartTime(AnimationUtils.currentAnimationTimeMillis() + hideDelay);
            anim.setAnimationListener(new HideOnAnimationEnd(view));
            view.setAnimation(anim);
        }

        protected void showWithAnimation(final View view, Animation anim)
        {
            final Animation current = view.getAnimation();
            if (current != null)
            {
                // The pending hide loses its listener before it is cleared, so a cancelled hide
                // cannot make the layout invisible after it is shown again.
                current.setAnimationListener(null);
            }
            view.clearAnimation();
            // A layout that is already visible is not animated again.
            if (view.getVisibility() != View.VISIBLE)
            {
                view.startAnimation(anim);
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    private class HideOnAnimationEnd implements Animation.AnimationListener
    {
        private View root;

        public HideOnAnimationEnd(View root)
        {
            this.root = root;
        }

        @Override
        public void onAnimationStart(Animation animation) { }

        @Override
        public void onAnimationEnd(Animation animation)
        {
            root.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) { }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        startPlayback = savedInstanceState.getBoolean("SIS_START_PLAYBACK", false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("SIS_START_PLAYBACK", false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs after the base onCreate has installed its own SceneEventHandler and replaces
        // it.
        player.setOnSceneEventListener(new PlaybackEventHandler());
    }
}
