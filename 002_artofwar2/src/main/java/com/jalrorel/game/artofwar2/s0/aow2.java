package com.jalrorel.game.artofwar2.s0;

import com.jalrorel.game.artofwar2.BaseActivity;
import com.jalrorel.game.artofwar2.DeviceManager;

/**
 * Application entry class.
 * Extends {@link BaseActivity} and manages the lifecycle of
 * the {@link GameScreen} display.
 */
public class aow2 extends BaseActivity {
	/**
	 * Flag preventing repeated handling in {@link #onPause(boolean)}.
	 */
	private boolean started = false;
	/**
	 * The game screen instance.
	 */
	GameScreen loader = null;
	/**
	 * Reference to the device manager service.
	 */
	DeviceManager service = null;

	/**
	 * On the first call, initializes the game configuration, resource loader
	 * and device manager, then creates and shows a {@link GameScreen}. On
	 * subsequent calls, resumes the existing screen instead of creating a new one.
	 */
	public final void onStart()
	{
		if (loader
				!= null)
		{
			loader.cancelPause();
		}
		else
		{
			GameConfig.setPlatform(this);
			ResourceLoader.init();
			try
			{
				service =
				DeviceManager.getInstance();
				loader =
				new GameScreen(this);
				service.setCurrentDisplayable(loader);
				loader.startThread();
			}
			catch (Exception ex)
			{
				;
			}
		}
	}

	/**
	 * Clears the screen's pending URL and calls the game configuration pause
	 * handler with a delay depending on the flag.
	 * Only triggers once (guarded by the {@code started} flag).
	 *
	 * @param saveState selects the shorter delay when {@code true}
	 */
	public final void onPause(boolean saveState)
	{
		if (!started)
		{
			started = true;
			if (loader
					!= null)
			{
				loader.setPendingUrl(
				(String) null);
				GameConfig.pause(saveState ?
					5L : 10L);
			}
		}
	}

	/**
	 * Signals the game screen to pause.
	 */
	public final void onStop()
	{
		if (loader
				!= null)
		{
			loader.requestPause();
		}
	}

	/**
	 * Delegates to the game screen's owner check for the passed-in object,
	 * falling back to identity comparison if that check fails.
	 *
	 * @param obj the object to compare against
	 * @return {@code false} for {@code null}, otherwise the result of the owner check
	 */
	@Override
	public boolean equals(Object obj)
	{
		try
		{
			return (obj
					== null) ?
					false :
					GameScreen.
					registerOwner(obj);
		}
		catch (Exception ex)
		{
			return super.equals(obj);
		}
	}
}
