/*
 * Runs once for each of three screens. Each run launches the screen through an AppHost, waits
 * until its list holds ten rows, and lays the list out so view holders exist. The first test taps
 * row 0 to build the AudioService playlist, refreshes it through the menu and checks that a newer
 * playlist replaces it. A second AppHost, standing in for a restarted process, must then load an
 * equal playlist with the saved timestamp. The second test rebuilds the screen from a saved state
 * that holds a showing dialog and expects the list still to fill.
 */
package fr.norvivan.duaalmoslim1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collection;

/** The expandable playlists (a feed entry among the tracks): refresh, and reload from the saved file. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ExpandJobsTest
	{
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens()
		{
			return Arrays.asList(new Object[][] { { "Audio28468" }, { "Audio28469" }, { "Audio28471" } });
		}

	private final String name;

	public ExpandJobsTest(String name)
		{
			this.name = name;
		}

	private Activity screen;
	private ActivityController<? extends Activity> controller;

	/** Launches the screen and waits for its ten rows, laid out. */
	@SuppressWarnings("unchecked")
	private RecyclerView launch(AppHost host) throws Exception
		{
			controller = host.launch((Class<? extends Activity>)Class.forName("fr.norvivan.duaalmoslim1." + name));
			screen = controller.get();
			RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
			// The adapter may be set or filled after launch returns, so the list is polled until
			// it reports ten rows.
			host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
			// Without measure and layout, findViewHolderForAdapterPosition returns no holders; the
			// tall frame gives row 0 a holder.
			list.measure(0, 0);
			list.layout(0, 0, 480, 2000);
			return list;
		}

	private Playlist launchAndPlay(AppHost host) throws Exception
		{
			// The tap goes through PlaylistAdapter's click listener, and pump then delivers
			// whatever start the screen sends.
			launch(host).findViewHolderForAdapterPosition(0).itemView.performClick();
			host.pump();
			return ((AudioService)host.service(AudioService.class.getName())).getPlaylist();
		}

	@Test
	public void refreshExpandsAgainAndTheNextStartReadsTheSavedFile() throws Exception
		{
			AppHost host = new AppHost();
			Playlist expanded = launchAndPlay(host);
			assertEquals("the feed's tracks follow the bundled ones", "remote28411", expanded.getItem(4).title);
			assertEquals("the player's notification reopens this screen", screen.getClass().getName(), expanded.ownerClassName);
			// Lets clock time pass before the refresh, so the strictly-greater timestamp check can
			// hold.
			Thread.sleep(5);
			shadowOf(screen).clickMenuItem(R.id.refresh);
			host.pump();
			Playlist refreshed = ((AudioService)host.service(AudioService.class.getName())).getPlaylist();
			assertNotSame(expanded, refreshed);
			assertTrue("expanded anew", refreshed.timestamp > expanded.timestamp);
			assertEquals(10, refreshed.size());
			// A new host clears the singletons as a new process would, so this launch must read
			// the playlist back from storage.
			Playlist loaded = launchAndPlay(new AppHost());
			assertNotSame(refreshed, loaded);
			assertTrue(loaded.isSameAs(refreshed));
			assertEquals("read from the saved file, not expanded again", refreshed.timestamp, loaded.timestamp);
		}

	@Test
	public void aTrackInfoWaitRestoredBeforeThePlaylistLoadsGoesOn() throws Exception
		{
			AppHost host = new AppHost();
			RecyclerView list = launch(host);
			ContextMenu menu = new ContextMenuBuilder(screen);
			list.findViewHolderForAdapterPosition(0).itemView.createContextMenu(menu);
			// Selects every entry in group 6 of the row's menu through the screen's own handler.
			for (int i = 0; i < menu.size(); i++)
				if (menu.getItem(i).getGroupId() == 6)
					screen.onContextItemSelected(menu.getItem(i));
			// The screen turns while the wait shows: the system saves the wait with the screen's state.
			Bundle state = new Bundle();
			// A showing managed dialog is saved under the android:savedDialogs keys, and this
			// bundle is built by hand for dialog id 3 in that form.
			controller.saveInstanceState(state);
			Bundle dialogs = new Bundle();
			dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
			dialogs.putBundle("android:dialog_3", shadowOf(screen).getDialogById(3).onSaveInstanceState());
			state.putBundle("android:savedDialogs", dialogs);
			// The old instance is destroyed before the new one starts, as on a configuration
			// change.
			controller.pause().stop().destroy();
			Activity turned = Robolectric.buildActivity(screen.getClass(), screen.getIntent()).setup(state).get();
			RecyclerView rows = (RecyclerView)turned.findViewById(R.id.recycler);
			// Passes when the restored screen still fills its list to ten rows despite the
			// restored dialog.
			host.waitUntil(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 10);
		}
	}
