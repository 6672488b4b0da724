/*
 * Plays a Scene on a SurfaceView from a dedicated thread that repeatedly locks the surface canvas
 * and draws the current frame. The thread sleeps on a shared lock while suspended, unfocused or
 * without a ready surface, and the UI-side methods change those flags under the lock and notify
 * it. In PLAY mode, each draw first advances the frame position by elapsed time times fps, and
 * reaching the scene's frame count pauses playback and rewinds to 0. Listener callbacks from the
 * playback thread are posted to a Handler bound to the thread that built the view. The thread
 * starts in the constructor and is stopped and joined when the view leaves its window.
 */
package org.torravia.scene;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import timber.log.Timber;

public class ScenePlayer extends SurfaceView
    implements SurfaceHolder.Callback, View.OnTouchListener{
	/**
	 * Two states.
	 * Touch while paused enters PLAY,
	 * timeline reached end enters PAUSE
	 */
	enum PlaybackMode {
		PAUSE, PLAY
	}

    public interface SceneEventListener {
        public void onPlay();
        public void onPause();
        public void onFrame(int frame);
        public void onSceneEnded();
        public void onSurfaceReady();
    }

	protected class PlaybackThread extends Thread {

		/**
		 * Zero means no baseline yet; resumeThread resets it so paused time is not counted as
		 * playback.
		 */
		protected long lastFrameTimeMillis;
		private boolean stopRequested;
        private boolean playbackSuspended;
        protected Handler handler;
        private boolean windowFocused;
        private boolean surfaceReady;

		
		public PlaybackThread(Context context, Handler handler) {
			super();
			setName("PlaybackThread");
			this.handler = handler;

		}
		
		/**
		 * lockCanvas can return null when the surface isn't available; the canvas is posted back
		 * only when one was obtained, even if rendering throws.
		 */
		private void drawFrame() {
      SurfaceHolder holder=ScenePlayer.this.getHolder();
			Canvas canvas=null;

			try {
				canvas=holder.lockCanvas();
				// Rendering holds the lock, so lock-guarded calls such as pausePlayback and
				// resumeThread can't run mid-draw.
				synchronized(lock) {
					if (canvas!=null)
						renderScene(canvas);
				}
      } finally {
        if (canvas!=null) {
          holder.unlockCanvasAndPost(canvas);
        } 
			}
		}
		
		/**
		 * A stop request overrides every other reason to wait, which lets stopThread wake the loop
		 * and end it.
		 */
		private boolean shouldWait() {
			return !stopRequested && (playbackSuspended || !windowFocused || !surfaceReady);
		}
		
		private void setWindowFocusState(boolean focused) {
			synchronized(lock) {
        if (this.windowFocused!=focused)
          Timber.d("window focus: %b", focused);
				this.windowFocused = focused;
				if (focused)
				    lock.notifyAll();
			}
		}
		/**
		 * Frame reached by the time passed since the last call.
		 */
        protected float advanceFrame() {
        	float f;
        	// The first call after a reset only records the time and returns the current frame.
        	// For example, at 30 fps, a call 50 ms later adds 1.5 frames.
        	if (lastFrameTimeMillis == 0) {
        		lastFrameTimeMillis = SystemClock.uptimeMillis();
        		f = getCurrentFrame();
        	} else {
        		long thisFrameTimeMillis = SystemClock.uptimeMillis();
	        	long frameTimeMillis = thisFrameTimeMillis - lastFrameTimeMillis;
	        	lastFrameTimeMillis = thisFrameTimeMillis;
        	
	        	f = getCurrentFrame() + getFps()*frameTimeMillis/1000f;
        	}
        	return f;
        }
		protected void renderScene(Canvas canvas) {
			// The frame moves only in PLAY; in PAUSE the same frame is redrawn.
			if (playbackMode==PlaybackMode.PLAY) {
				advanceAndCheckEnd();
			}

            if (scene!=null && canvas!=null)
            	scene.drawFrame(getRoundedFrame(), canvas, getPlayRect());
		}
		public Handler getHandler() {
			return handler;
		}
		public void pausePlayback() {
			synchronized (lock) {
          if (playbackMode==PlaybackMode.PLAY)
            setPlaybackMode(PlaybackMode.PAUSE);
        // onPause is posted even when playback was already paused.
        if (listener!=null)
          handler.post(new Runnable() {
            @Override
            public void run() {
              listener.onPause();
            }
          });
			}
        }
		public void suspendThread() {
			synchronized (lock) {
            	playbackSuspended = true;
            }
        }
		public void resumeThread() {
			synchronized (lock) {
				// Clearing the baseline makes the first advance after resuming a no-op instead of
				// a jump over the paused time. This does not clear a suspension.
				lastFrameTimeMillis = 0;
				setPlaybackMode(PlaybackMode.PLAY);
            }
        }
		public void unsuspendThread() {
			synchronized (lock) {
            	playbackSuspended = false;
            	lock.notifyAll();
            }
        }
        /**
         * Advance frames.
         * When reached end switch to PAUSE and rewind
         */
        protected void advanceAndCheckEnd() {
        	setCurrentFrame(advanceFrame());
            // The end test uses the rounded frame, so with 90 frames a position of 89.5 already
            // counts as the end.
            if (getRoundedFrame()>=scene.getFrameCount())
            {
          	  	pausePlayback();
          	  	setCurrentFrame(0);
            }
        }
	    protected void setPlaybackMode(PlaybackMode playbackMode) {
  		  ScenePlayer.this.playbackMode = playbackMode;
		  Timber.d("playback mode: %s", playbackMode);
  	    }
		public void setSurfaceReady(boolean surfaceReady) {
			synchronized (lock) {
              this.surfaceReady = surfaceReady;
              lock.notifyAll();
          }
		}
		/**
		 * Runs on the caller's thread: it sets the stop flag, wakes any wait through
		 * unsuspendThread, then joins the playback thread, retrying if interrupted.
		 */
		public void stopThread() {
			boolean retry = true;
            synchronized (lock) {
            	stopRequested=true;
            }
          unsuspendThread();
          while (retry) {
            try {
              playbackThread.join();
              retry=false;
            }
            catch (InterruptedException e) {
            }
          }
		}
		@Override
		public void run() {
            while (!stopRequested) {
            	synchronized (lock) {
            		if (shouldWait())
					Timber.d("THREAD PAUSED");
            		// The looped wait guards against spurious wakeups; the stop flag is checked
            		// again after waking so a stopped thread exits without drawing.
            		while (shouldWait()) {
                		try {
                			lock.wait();
                        }
                        catch (InterruptedException e) {
                        }
                	}
              if (stopRequested)
                return;
            	}
	            // Called outside the synchronized block; drawFrame takes the lock itself only
	            // while rendering.
	            drawFrame();
            }
		}
	}
    protected SceneEventListener listener;
    /**
     * Monitor for the thread's flags and for rendering; all waits and notifies go through it.
     */
    protected final Object lock=new Object();
   	protected PlaybackMode playbackMode = PlaybackMode.PAUSE;
	private RectF playRect=null;
	/**
	 * Kept fractional so elapsed time accumulates between whole frames; callers see the rounded
	 * value.
	 */
	protected float currentFrame=0f;
	protected int fps=30;
	protected Scene scene;
	protected PlaybackThread playbackThread;
	
	public ScenePlayer(Context context, AttributeSet attrs) {
    super(context, attrs);
		getHolder().addCallback(this);
		// The thread starts at once but waits until the surface is ready and the window is
		// focused.
		startPlaybackThread();
	    playbackThread.start();
	}
    /**
     * Returns the largest rect of the given aspect centred in w by h. For example, 1000 by 1000 at
     * 16:9 gives 0, 218.75, 1000, 781.25.
     */
    private RectF fitRect(int w, int h, float aspect) {
		RectF aspectRect = new RectF(0, 0, aspect, 1);
		RectF boundsRect = new RectF(0, 0, w, h);
		Matrix m = new Matrix();
		m.setRectToRect(aspectRect, boundsRect, Matrix.ScaleToFit.CENTER);
		m.mapRect(aspectRect);
		return aspectRect;
    }
	protected void startPlaybackThread() {
		// new Handler() binds to the looper of the calling thread, where the posted listener
		// callbacks then run.
		playbackThread = new PlaybackThread(getContext(), new Handler());
		Timber.d("thread created");
	}
	public void enableTouchControl(boolean enable) {
		if (enable)
			setOnTouchListener(this);
		else
			setOnTouchListener(null);
	}
	public void pause() {
        playbackThread.pausePlayback();
    }
	public void suspendPlayback() {
		playbackThread.suspendThread();
    }
    public void play() {
    	playbackThread.resumeThread();
        // onPlay runs directly on the caller's thread, unlike onPause and onFrame, which are
        // posted.
        if (listener!=null)
            listener.onPlay();
    }
	public void restoreState(Bundle state) {
		// Mirror of saveState; the frame was stored rounded to an int.
		setCurrentFrame(state.getInt("SIS_CURRENT_FRAME"));
		setFps(state.getInt("SIS_FPS"));
	}
	protected float getCurrentFrame() {
    return this.currentFrame;
  }
    public int getFps() {
        return fps;
    }
    public RectF getPlayRect() {
      return playRect;
    }
	public PlaybackMode getPlaybackMode() {
		return this.playbackMode;
    }
	public int getRoundedFrame() {
		return Math.round(getCurrentFrame());
    }
	public Scene getScene() {
		return this.scene;
    }
	public void resumePlayback() {
		playbackThread.unsuspendThread();
  }
	public void saveState(Bundle outState) {
		outState.putInt("SIS_CURRENT_FRAME", getRoundedFrame());
		outState.putInt("SIS_FPS", getFps());
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		Timber.d("detached from window");
		playbackThread.stopThread();
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (playbackMode==PlaybackMode.PAUSE) {
			play();
		} else {
			pause();
		}		
		// Returns false so the touch is not consumed.
		return false;
	}
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		setWindowFocus(hasWindowFocus);
		// Losing focus both parks the thread and pauses playback.
		if (!hasWindowFocus)
			pause();
	}
	public void setCurrentFrame(float currentFrame) {
        // Negative frames clamp to 0. The posted callback reads the rounded frame when it runs,
        // not when it was posted.
        this.currentFrame = currentFrame<0?0:currentFrame;
        if (listener!=null)
        	playbackThread.getHandler().post(new Runnable() {
				@Override
				public void run() {
					listener.onFrame(getRoundedFrame());
				}
			});
        
	}
	public void setFps(int fps) {
        this.fps = fps;
		Timber.d("Fps: %d", fps);
    }
    public void setOnSceneEventListener(SceneEventListener listener) {
        this.listener = listener;
    }
	public void setScene(Scene scene) {
		this.scene = scene;
    }
	public void setWindowFocus(boolean hasWindowFocus) {
		playbackThread.setWindowFocusState(hasWindowFocus);
	}
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		Timber.d("surface changed");
		// Recomputed on every surface change; only the first change after creation signals
		// readiness.
		playRect = fitRect(width, height, 1.7777778f);
		if (holder.isCreating()) {
            if (listener!=null)
                listener.onSurfaceReady();
			playbackThread.setSurfaceReady(true);		
		}
	}
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Timber.d("surfaceCreated");
			
	}
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Makes the thread wait before the surface goes away.
		playbackThread.setSurfaceReady(false);
		Timber.d("surfaceDestroyed");
	}
	
}
