/*
 * Runs each screen class named in AppHost.SCREENS, or only the one named by the activity property,
 * and waits until its playlist has rows. It then lays the window out at a fixed 480 by 800 pixels
 * and prints the title, the player control texts and every playlist row. Finally it draws the same
 * view tree into a bitmap and saves it as a PNG. Each screen gets a fresh AppHost, so nothing
 * carries over from one screen to the next.
 */
package fr.norvivan.duaalmoslim1;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start harness (not a test of the suite): mvn -q test -Dtest=Start [-Dactivity=Audio28465].
 * Launches each screen as the launcher does, prints its title and rows, and writes a screenshot
 * to target/screens/NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
	{
	@Test
	public void start() throws Exception
		{
			// A missing or empty property runs every screen, while a name that is not in SCREENS
			// runs none.
			String only = System.getProperty("activity");
			for (String name : AppHost.SCREENS)
				if (only == null || only.isEmpty() || only.equals(name))
					show(name);
		}

	private void show(String name) throws Exception
		{
			AppHost host = new AppHost();
			@SuppressWarnings("unchecked")
			Class<? extends Activity> screen = (Class<? extends Activity>)Class.forName("fr.norvivan.duaalmoslim1." + name);
			Activity activity = host.launch(screen).get();
			RecyclerView list = (RecyclerView)activity.findViewById(R.id.recycler);
			// The rows are printed from the adapter, so the code waits until one is set and holds
			// at least one item.
			host.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
			View root = activity.getWindow().getDecorView();
			// Exact specs fix the window at 480 by 800, the same size as the bitmap below, so the
			// drawing fills the image edge to edge.
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
			System.out.println("== " + name + ": " + activity.getTitle());
			System.out.println("   controls: " + ((TextView)activity.findViewById(R.id.track_title)).getText()
					+ "  " + ((TextView)activity.findViewById(R.id.time_current)).getText() + " / " + ((TextView)activity.findViewById(R.id.time_total)).getText());
			// The cast expects a PlaylistAdapter; any other adapter throws ClassCastException
			// here.
			PlaylistAdapter adapter = (PlaylistAdapter)list.getAdapter();
			for (int i = 0; i < adapter.getItemCount(); i++)
				System.out.println("   " + (i + 1) + ". " + adapter.getItem(i).title + "  [" + adapter.getItem(i).type.name().toLowerCase() + "]");
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File("target/screens/" + name + ".png");
			// The folder is created on the first run; if it still cannot be made, opening the
			// stream below fails.
			out.getParentFile().mkdirs();
			try (FileOutputStream file = new FileOutputStream(out))
				{
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
				}
			System.out.println("   screenshot: " + out);
		}
	}
