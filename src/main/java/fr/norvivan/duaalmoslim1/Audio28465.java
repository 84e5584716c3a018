package fr.norvivan.duaalmoslim1;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity with a playlist.
 */
public class Audio28465 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Activity enable status
    private static boolean enabled = true;

    // Activity checker helper
    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();


    // Track to play automatically when started from an intent
    private int autoPlayTrack = -1;

    // Label used in the share text when no track text is available
    int fallbackTitleRes = -1;

    // UI components
    private SeekBar seekBar;
    /**
     * These views are found lazily by setCurrentTime, setTotalTime and setTrackTitle on first use.
     * onStop and playTrack clear trackTitleView, so the next setTrackTitle call looks it up again
     * in the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Only one of these two buttons is visible at a time; updatePlayPauseButtons swaps them.
     * onCreate attaches the click listeners, and onClick tells the buttons apart by view id.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Control and indicator colors
    private int controlColor = 0xdfffffff;
    /**
     * ARGB defaults: 0xdf alpha is 223 of 255, so the controls start as nearly opaque white.
     * applyThemeColors overwrites both values. controlColor marks active controls and
     * indicatorColor marks shuffle or repeat when they are off.
     */
    private int indicatorColor = 0xdfffffff;

    /**
     * Get the currently playing item as message text
     *
     * @param item Current playback item
     * @return Message text
     */
    private String getNowPlayingText(AudioItem item) {
        // Builds "title (album, artist, year)" and leaves out parts that are null or empty.
        // Example: title "Dawn", album empty, artist "Ali", year "2001" gives "Dawn (Ali, 2001)".
        // With no title, only the item's uri is used.
        String msg = "";
        if (item != null) {
            String title = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;

            // An empty or null title skips all the metadata decoration and goes to the uri-only
            // branch below.
            if (title != null && title.length() > 0) {
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is added only when at least one of album, artist or year is
                // present. A title with none of them stays bare, so "Dawn" never becomes "Dawn
                // ()".
                if ((hasAlbum || hasArtist || hasYear)) {
                    title += " (";
                    // Album comes first when present, then artist, then year, joined by ", ".
                    // Without an album, the artist leads; with neither, the year stands alone
                    // inside the parentheses.
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear)
                        title += year;

                    title += ")";
                }

                if (item.isRemote()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                msg += title;
            } else {
                // Without a usable title the message is the uri alone. If the uri is also empty,
                // msg stays "".
                if (item.uri != null && item.uri.length() > 0)
                    msg += item.uri;
            }
        }
        // The text is always passed through the listening_to format string. A null item or an item
        // with no title and no uri still returns the template, with an empty string filled in.
        return getString(R.string.listening_to, msg);
    }

    /**
     * Permission wrapper for the setSoundForItem method.
     *
     * @param requestCode Permission request code (1 ringtone, 2 notification, 3 alarm)
     * @param which       Index of the selected item
     */
    private void setSoundWithPermission(int requestCode, int which) {
        // The request is stored before anything else so that the dialog listeners,
        // onRequestPermissionsResult and onActivityResult can resume or abandon it later. Inside
        // the dialog callback the parameter named which is the button id, not the track index, so
        // the stored fields are read there instead.
        pendingRequestCode = requestCode;
        pendingTrackIndex = which;

        // With storage permission missing, the method only starts the request and returns. The
        // sound is set later in onRequestPermissionsResult, which uses request codes 1 to 3 to
        // pick the sound type.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Android returns true here when the user has declined before without choosing "don't
            // ask again". The app then shows its own explanation first and requests the permission
            // only if the user accepts.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons, so the button id decides
                                // the branch. Only BUTTON_POSITIVE goes on to the system
                                // permission request, using the stored pendingRequestCode.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio28465.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any other button abandons the request. Clearing both
                                        // fields to -1 makes later resume checks, such as the one
                                        // in onActivityResult, treat nothing as pending.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Dismissing with back or an outside tap does not reach the click
                                // listener, so the same clearing is repeated here.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {

                // No need to show an explanation to the user -- just request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Returns without setting the sound; the permission callbacks finish the job if the
            // user grants it.
            return;
        }

        // Have the WRITE_EXTERNAL_STORAGE permission, set the sound
        switch (requestCode) {
            // Request codes map to sound types: 1 is ringtone, 2 is notification and 3 is alarm.
            // Any other code sets nothing but still clears the pending state below.
            case 1:
                setSoundForItem(which, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundForItem(which, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundForItem(which, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The operation finished synchronously, so the pending values are reset to -1 to stop a
        // later callback from repeating it.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Load the Playlist object
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Load playlist and retrieve the corresponding Playlist object
        Intent loadIntent = new Intent("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.LOAD", null,
                this, Audio28465_PlaylistManager.class);
        // The manager service reads and writes this JSON file name. savePlaylist and the automatic
        // expansion use the same name, so all three refer to one stored playlist.
        loadIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28465_playlist.json");
        // Callers pass PLAYLIST_MAX_AGE_MILLISECS (86,400,000 ms, which is 24 hours). onCreate
        // passes 0 instead when it is restoring a track info request or an open track info dialog.
        loadIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        // The reply comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED local broadcast.
        // PlaylistManagerReceiver only gets it while registered, which is between onStart and
        // onStop.
        startService(loadIntent);

        // Wait for message from service indicating playlist has been loaded
    }

    /**
     * Default icon and color for the Shuffle indicator.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // The view is looked up on every call, and the method does nothing when the current layout
        // has no shuffle indicator.
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator == null)
            return;

        // SEQUENTIAL and any other mode reset the shuffle drawable and show indicatorColor,
        // meaning off. SHUFFLE keeps the current drawable and tints it controlColor, meaning on.
        switch (mode) {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Set the shuffle mode
     *
     * @param mode ShuffleMode
     * @param msg  Text to display in a Toast (empty string if none)
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // The activity's list and the service's list are updated separately, because the service
        // may hold a different Playlist object or none at all.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is shuffled only when there is no activity list or its order
                // differs from the activity list. A list that already matches the just-shuffled
                // activity order is left alone instead of being reshuffled into a different order.
                if (playlist == null || !pl.hasSameOrder(playlist))
                    pl.shuffle();
            }
        }

        // The icon follows the requested mode even when neither playlist exists, because the mode
        // is still saved below and applies to the next playlist.
        updateShuffleIcon(mode);

        // Save the shuffle mode
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum constant's name. getSavedShuffleMode reads it back with
                // valueOf, so renaming a ShuffleMode constant makes saved values fail to parse.
                // commit writes synchronously.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show shuffle mode in a toast
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Default icon and color for the Repeat indicator.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // Like updateShuffleIcon, the view is looked up on each call and a layout without a repeat
        // indicator is skipped.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator == null)
            return;

        // OFF and unknown modes show the plain repeat icon in the inactive color. ONE_TRACK
        // switches to the repeat-one icon and ALL_TRACKS keeps the plain icon, and both use the
        // active controlColor.
        switch (mode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                // A later setColorFilter call replaces the earlier filter, so the icon ends up
                // tinted with controlColor in SRC_IN mode.
                repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                repeatIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Set the repeat mode
     *
     * @param mode RepeatMode
     * @param msg  Text to display in a Toast (empty string if none)
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The mode goes to the service and to the activity's playlist separately, and either may
        // be absent. The icon and the saved preference are updated even when both are absent.
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        // Save the repeat mode
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Saved under REPEAT_MODE_KEY as the enum name. getSavedRepeatMode and
                // onPrepareOptionsMenu read it back, and the repeat indicator in onClick cycles
                // from it.
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        // Show repeat mode in a toast
        if (msg != null && msg.length() > 0)
            showToast(msg);
    }

    /**
     * Display a simple confirmation dialog.
     *
     * @param msg            Confirmation message
     * @param listener       Listener for the dialog buttons
     * @param cancelListener Listener called when the dialog is cancelled
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        // One listener is attached to both buttons, so callers must switch on the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers back presses and
        // outside taps, which fire neither button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        Dialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Update the Play and Pause buttons state based on the current playback state.
     *
     * @param isPlaying true if currently playing
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // The requested state counts only when the service is playing this activity's playlist.
        // Example: another screen's list playing with isPlaying true still shows Play here.
        if (isPlaying && isCurrentPlaylistPlaying())
            isPlaying = true;
        else
            isPlaying = false;

        // Hide or show Play button depending on playback state
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Exactly one of the two buttons stays visible: Pause while playing, Play otherwise. A
        // layout missing either button simply skips that one.
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Hide or show Pause button depending on playback state
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Last bad HTML received while reading stream metadata.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null string that differs from lastBadHtml; null always gives false.
     * onPrepareDialog uses it to decide whether a live stream's metadata is read again.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Request Write SystemSettings permission for Marshmallow and above
     *
     * @param requestCode Permission request code (1 ringtone, 2 notification, 3 alarm)
     * @param which       Index of the selected item
     */
    private void requestWriteSettingsPermission(int requestCode, int which) {
        // The request is stored because the settings screen returns through onActivityResult,
        // which resumes with setSoundWithPermission using these saved values.
        pendingRequestCode = requestCode;
        pendingTrackIndex = which;

        String askWritePermission = getString(R.string.write_settings_permission_request);
        showConfirmDialog(askWritePermission,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: uri with the application id opens the WRITE_SETTINGS
                                // toggle for this app rather than the general list.
                                intent.setData(Uri.parse("package:fr.norvivan.duaalmoslim1"));
                                // REQUEST_WRITE_SETTINGS (50) routes the return to
                                // onActivityResult. That screen gives no useful result code, so
                                // the result is checked there with canWriteSettings.
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Toaster
    private Toast toast = null;

    /**
     * One Toast instance is reused, so quick repeated toggles replace the visible text instead of
     * queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    /**
     * Apply theme colors
     *
     * @param swatchColor Swatch color (-1 to use the toolbar theme color)
     */
    private void applyThemeColors(int swatchColor) {
        // -1 means "take the color from the toolbar theme". Without a theme, controlColor keeps
        // its earlier value, 0xdfffffff at first. An opaque white swatch, 0xFFFFFFFF, is the int
        // -1, so it also takes the theme path.
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
                controlColor = ThemeUtils.getControlColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        }
        else
            controlColor = swatchColor;

        // Indicator color is derived from the toolbar theme if one is set
        indicatorColor = controlColor;
        // indicatorColor equals controlColor unless a toolbar theme exists. In that case
        // ThemeUtils derives the inactive variant from controlColor, so controlColor must already
        // be final at this point.
        int themeRes = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0)
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), controlColor);

        // Each control is looked up and tinted separately. Any id missing from the inflated music
        // controls layout is skipped rather than causing a failure.
        ImageView playIndicator = (ImageView) findViewById(R.id.play);
        if (playIndicator != null)
            playIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIndicator = (ImageView) findViewById(R.id.pause);
        if (pauseIndicator != null)
            pauseIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);

        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null)
            timeCurrent.setTextColor(controlColor);

        ImageView prevIndicator = (ImageView) findViewById(R.id.prev);
        if (prevIndicator != null)
            prevIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIndicator = (ImageView) findViewById(R.id.next);
        if (nextIndicator != null)
            nextIndicator.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat get the inactive color here. updateShuffleIcon and updateRepeatIcon
        // later switch them to controlColor when a mode is on.
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);

        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null)
            timeTotal.setTextColor(controlColor);
    }

    /**
     * Set the specified item as a ringtone, notification sound or alarm sound.
     *
     * @param which The selected item
     * @param type  RingtoneManager sound type constant
     */
    private void setSoundForItem(int which, int type) {
        // Bail out if storage is not available
        String state = Environment.getExternalStorageState();
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. The first one that fails shows a long toast and
        // returns.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // An out-of-range index is treated like a missing item. For example, pendingTrackIndex
        // already reset to -1 leads to error_could_not_get_selected_item.
        AudioItem item = playlist.isValidIndex(which) ? playlist.getItem(which) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Show a message if this is a live stream
        if (item.type.isLiveStream()) {
            // A live stream has no file that could serve as a sound, so the type name from
            // getSoundTypeName goes into the message.
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Display a message if no telephony
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            // Reached only for the ringtone type on a device whose TelephonyManager reports
            // PHONE_TYPE_NONE. Notification and alarm sounds still go ahead on such devices.
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        // Start the service
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        // SetRingtoneService gets the item, the playlist folder so it can locate asset files, and
        // the RingtoneManager type. Its result comes back as a RINGTONE_SET or ERROR broadcast.
        ringtoneIntent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneIntent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneIntent.putExtra("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneIntent);
    }

    /**
     * Return a string representing the sound type constant
     *
     * @param type RingtoneManager sound type constant
     * @return Type name
     */
    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager constants to localized names. Any other value throws
        // IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
        // TYPE_ALARM.
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Build a lowercase event name from UI title
     *
     * @return String
     */
    private static String getEventName() {
        // Evaluates to "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Shared Preferences constants
    private static final String ACTIVITY_PREFS_NAME = "fr.norvivan.duaalmoslim1.AudioActivity";

    // Intent extra
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    // Maximum age of a saved playlist before it is reloaded
    private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    // Request code for the Write Settings permission screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog mechanism.
     * DIALOG_GET_TRACK_INFO shows progress while metadata loads, and DIALOG_SHOW_TRACK_INFO shows
     * the result.
     */
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Row position waiting for a sound to be set; -1 means nothing is pending. It is always set
     * and cleared together with pendingRequestCode.
     */
    int pendingTrackIndex = -1;

    /**
     * Background color from the toolbar swatch, set in onToolbarSwatchReady and applied to the
     * music controls container.
     */
    private int toolbarColor;

    // Play the first track once the playlist is ready
    private boolean pendingFirstTrack;

    /**
     * Last text given to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation, and its comparison with the no_track string decides whether the service's
     * title replaces it.
     */
    private String statusText;

    // Layout manager for playlist view
    protected LinearLayoutManager layoutManager;

    // Menu items retained from options menu creation
    private MenuItem refreshMenuItem;

    // Display rotation at creation time
    private int displayRotation = -1;

    // Current audio playlist
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBindingTask cacheBindingTask;

    // Bound audio service
    private boolean serviceBound = false;
    /**
     * serviceBinding is set once bindService is requested, before the connection arrives. With
     * serviceBound it stops onStart from binding twice and tells onStop that unbindService is
     * needed.
     */
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected. onServiceDisconnected and onStop leave it in
     * place, and only onDestroy sets it to null.
     */
    private AudioService audioService;


    // Broadcast receiver
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Preference key holding the RepeatMode constant's name.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    // Bound audio cache service
    private boolean cacheBound;
    /**
     * Set when the cache connection succeeds. Menu actions fall back to starting AudioCacheService
     * with an intent whenever this is null.
     */
    private AudioCacheService cacheService;

    // Set ringtone receiver
    private SetRingtoneReceiver setRingtoneReceiver;

    // Playlist manager receiver
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcast;

    /**
     * Get the shared prefs
     *
     * @return SharedPrefs or null if failed
     */
    private SharedPreferences getSettingsPrefs() {
        // A named private preferences file holds the shuffle and repeat modes. savePlaybackState
        // uses the separate per-activity getPreferences file instead.
        return getSharedPreferences(ACTIVITY_PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Get the saved repeat mode
     *
     * @return RepeatMode
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSettingsPrefs();
        // The fallback chain below runs only when prefs is null. A stored name that is not a
        // RepeatMode constant makes valueOf throw IllegalArgumentException rather than fall back.
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Get the saved shuffle mode
     *
     * @return ShuffleMode
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getSettingsPrefs();
        // Same pattern as the repeat mode: default SEQUENTIAL when nothing is saved, with the
        // playlist or service consulted only if prefs is null.
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Save the current playback state
     */
    private void savePlaybackState() {
        // Runs only once the list has a layout manager. The first fully visible row is stored, or
        // 0 when none is fully visible, and updatePlaylistAdapter scrolls back to it.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current index are stored only with a playlist. Without
                        // one, only listIndex is written and any earlier values stay.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Return true if the media players are linked to the current playlist.
     */
    private boolean isCurrentPlaylistPlaying() {
        // Both sides must exist. Any missing service or playlist counts as "not our list", which
        // disables the seek bar and ignores service broadcasts.
        if(audioService == null)
            return false;
        if(playlist == null)
            return false;
        Playlist serviceList = audioService.getPlaylist();
        // Comparison goes through Playlist.isSameAs, so two different objects describing the same
        // list also count as a match.
        return playlist.isSameAs(serviceList);
    }

    /**
     * Returns true if the WRITE_SETTINGS permission is not needed or has been granted.
     */
    private boolean canWriteSettings() {
        // Below API 23 (Marshmallow) WRITE_SETTINGS is granted at install, so the check is true
        // without asking the system.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M|| Settings.System.canWrite(this);
    }
    /**
     * Test if activity has Telephony functionality
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only a reported PHONE_TYPE_NONE
        // hides the ringtone menu entry or blocks setting a ringtone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Flag indicating that the Refresh action should display animation
     */
    private boolean refreshAnimating;

    /**
     * Start animation on the Refresh action icon
     */
    private void startRefreshAnimation() {
        // Before onCreateOptionsMenu has run there is no menu item to expand. The flag asks
        // onCreateOptionsMenu to start the animation as soon as the item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else
            refreshAnimating = true;
    }

    /**
     * Stop animation on the Refresh action icon
     */
    private void stopRefreshAnimation() {
        // Clears the deferred request as well, so a menu built later does not start an animation
        // that has already ended.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshAnimating = false;
    }

    /**
     * Update playback and player state in response to service connect
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null. Without a seek bar in the
        // layout, nothing below runs.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        // Show current track title and reset seek position
        if (seekBar != null) {
            // Live values are shown only when the service is playing this activity's list.
            // Otherwise the else branch resets everything to the idle state.
            if (audioService!= null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    // The seek bar's range uses the service's duration directly, so progress and
                    // max share the service's units. The service's title replaces the shown one
                    // when no title view is cached, no status exists, or the status is the
                    // no_track placeholder.
                    seekBar.setMax(audioService.getDuration());
                    // Take the track title from the service if none is shown yet
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    // A position of -1 means the service has none, so the bar and label reset to 0
                    // and "0:00".
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // A duration of -1 shows "0:00". After this, if the service is playing,
                    // progressTicker is posted one second later to keep the time moving.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTime("0:00");
                    }

                    // Start updating the time display if playing
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressTicker, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // Add a listener to enable seeking by dragging the thumb
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls come through here with fromUser false and
                        // are ignored. A user drag seeks the service only when our list is
                        // playing, but the time label follows the thumb either way.
                        if (!fromUser || audioService== null)
                            return;

                        // Seek to the selected position
                        if(isCurrentPlaylistPlaying())
                            audioService.seekTo(progress);
                        setCurrentTime(TimeFormatter.format(progress));
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Button state comes from the service rather than the activity.
                // updatePlayPauseButtons still checks that the list matches.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else {
                // Idle state: disabled bar, zeroed times, the no_track title, blinking stopped,
                // and rows redrawn so no row keeps a playing marker.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Save the playlist to JSON file.
     */
    private void savePlaylist() {
        // Save playlist
        Intent saveIntent = new Intent("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.SAVE", null,
                this, Audio28465_PlaylistManager.class);
        // Same file name as loadPlaylist and expandPlaylist.
        saveIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28465_playlist.json");
        // The playlist goes to the manager through a static setter rather than an intent extra, so
        // this call must come before startService for the save to pick it up.
        Audio28465_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Created with the activity, so it posts to the main thread. Metadata callbacks use it to
     * reach the UI.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time label between visible and invisible. timeBlinkOn is
            // flipped after use, so consecutive runs alternate. Nothing happens before the label
            // has been looked up.
            if (currentTimeView != null) {
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    // Blink state of the time indicator
    private boolean timeBlinkOn = false;

    // Current time update task
    private Runnable progressTicker = new Runnable() {
        // Reschedules itself every 1000 ms only while the service reports playing. A pause, a
        // missing service or a seek bar cleared by onStop ends the chain.
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (seekBar!= null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    // SeekBar limits progress to its range, so the -1 shows as an empty bar.
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                boolean isPlaying = audioService.isPlaying();
                if (isPlaying)
                    seekBar.postDelayed(progressTicker, 1000L);
            }
        }
    };

    // Cache state update task
    private CacheUpdateTask cacheUpdateTask;

    // Service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to ServiceBinder, and the service comes from its
            // serviceReference. serviceBound is set before the UI refresh so later checks see the
            // service as connected.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update service state
            refreshPlaybackUi();

            // Start blinking the time if paused
            if (audioService != null && isCurrentPlaylistPlaying()) {
                // A paused service starts the time blink. Only our own list counts, so another
                // paused list does not make this screen blink.
                AudioService.PlaybackState state = audioService.getPlaybackState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Hand the playlist to the service
            if (playlist != null && audioService != null) {
                // An empty or missing service list is replaced by ours. If the service already
                // holds the same list, the activity adopts the service's instance, so both share
                // one current index and the adapter shows it.
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    // Service is not playing a playlist yet
                    audioService.setPlaylist(playlist);

                    // Resets the service's start position and turns auto play off whenever the
                    // playlist is handed over or adopted.
                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);
                }
                // Switch to the service playlist if it matches
                else if (playlist.isSameAs(pl)) {
                    // Update the playlist
                    playlist = pl;

                    audioService.startPosition = 0;

                    audioService.setAutoPlay(false);

                    // Update the activity playlist UI
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(pl);
                }

                // Play the desired track if an intent was received
                if (autoPlayTrack >= 0) {
                    // An intent-requested track wins over pendingFirstTrack, and both are cleared
                    // so a later reconnection does not restart playback.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                }
                else if (pendingFirstTrack) {
                    playTrack(0);
                    pendingFirstTrack = false;
                }
            }

            // Set up any buttons that depend on service
            updateShuffleIcon(getSavedShuffleMode());
            // The indicators are refreshed from saved preferences because the service may hold
            // modes from before this activity existed.
            updateRepeatIcon(getSavedRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    // Cache service connection
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cache service is bound in onStart alongside the audio service. After connecting
            // it loads its cache file and starts a sync pass.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Set the current file for the cache service
            cacheService.setCurrentFile("audio_cache.dat");

            // Load the cache file if it exists
            cacheService.loadIfNotMissing("Audio28465_cache.dat");
            // The cache sync brings the rows' cache states up to date.
            cacheUpdateTask = new CacheUpdateTask();
            // The task reads the activity's playlist and services through this field, so it must
            // be set before execute starts doInBackground on a worker thread.
            cacheUpdateTask.activity = Audio28465.this;
            cacheUpdateTask.execute();
       }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the cache flag so onStop does not unbind a connection that is already gone.
            cacheBound = false;
            cacheBindingTask = null;
        }
    };

    /**
     * Start playback at the specified track
     *
     * @param track Track index
     */
    private void playTrack(int track) {
        // Make the selected item the "current track" indicator
        if (playlist != null)
            playlist.setCurrentIndex(track);

        // The item is looked up through the adapter, not the playlist. Before an adapter exists
        // nothing plays, although the playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(track) : null;

        // Tell the service to play the track
        if (item != null && audioService != null) {
            // The service always gets this activity's playlist before the play intent, so an index
            // from this list cannot be applied to another screen's list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action and class come from the bound service instance, and the track index
            // travels as an extra.
            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", track);
            startService(audioIntent);

            // Forces the next setTrackTitle call to look up the title view again.
            trackTitleView = null;

            // Bind to the media service
           if (!serviceBound) {
                // Reached when the service object still exists but the binding has dropped. The
                // bind reuses the play intent, and the connection callback refreshes the UI, so
                // the method returns early.
                serviceBinding = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    public void onItemClick(int position) {
        // The adapter may report a negative position; such clicks are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();

    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The group id of each entry encodes the action (6 track info, 1 ringtone, 2 notification,
        // 3 alarm, 4 share), and the item id carries the row position. onContextItemSelected
        // decodes them in that order.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // The header uses the track title, and the track info entry appears only when the
                // item exists. A missing item gets the generic header and only the sound and share
                // entries.
                menu.setHeaderTitle(item.title);
                menu.add(MENU_PROPERTIES_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Don't show if ringtones are not allowed or we have no telephony
            if (ringtoneMenuEnabled && hasTelephony())
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);

            if (notificationMenuEnabled)
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);

            if (alarmMenuEnabled)
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);

            // Don't show if sharing is disabled
            if (shareMenuEnabled)
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    // Context menu actions enabled
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each flag both hides its context menu entry and blocks the matching action in
     * onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Share action shown in the action bar
    private boolean shareActionVisible = true;

    // Context menu groups
    private static final int MENU_PROPERTIES_GROUP_ID = 6;

    /**
     * Expand the playlist
     */
    private void expandPlaylist() {
        // Expand playlist
        Intent expandIntent = new Intent("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio28465_PlaylistManager.class);
        // An empty playlist template with the saved shuffle and repeat modes goes to the manager
        // through the static setter. The manager fills it from the four resource arrays named in
        // the extras.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio28465/playlist_254761_266178_28465";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio28465_PlaylistManager.setLoadedPlaylist(builder.build());
        expandIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILES_RES_ID", R.array.Audio28465_track_files);
        expandIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio28465_track_titles);
        expandIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio28465_track_descriptions);
        expandIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio28465_track_types);
        expandIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.FILENAME", "Audio28465_playlist.json");
        // The manager also saves the expanded list to the JSON file, so the next loadPlaylist can
        // read it instead of expanding again.
        expandIntent.putExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // The reply is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status. Both stop the
        // refresh animation started below.
        startService(expandIntent);

        // Wait for message from service indicating playlist has been expanded
        startRefreshAnimation();
    }

    // Action Bar refresh action needed
    private boolean refreshNeeded;

    // The playlist is built from an automatic definition
    private boolean playlistExpandable;

    /**
     * Set in onCreate. Several methods call getAdapter on it without a null check.
     */
    protected RecyclerView playlistView;

    // Set playlist adapter after initial load or refresh
    private void updatePlaylistAdapter() {
        // Does nothing before onCreate has found the recycler view.
        if (playlistView == null)
            return;

        // Update or create new the playlist adapter
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter with the row layout. Later loads only swap the
            // playlist so the view keeps its adapter.
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio28465);
            playlistView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll to the saved list position
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or to the top when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Play the requested track
        if (playlist != null && audioService != null) {
            // Auto play starts only if the service is stopped, or paused on a different list. A
            // track from this list that is playing or paused keeps going, and the request is
            // cleared either way.
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Without a pending first track there is nothing to start, and the method returns
                // before clearing the flag.
                if (!pendingFirstTrack)
                    return;
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
            }
            pendingFirstTrack = false;
        }

    }

    /**
     * Track info dialog contents
     */
    String trackInfoTitle;
    /**
     * Contents of the track info dialog. They are kept in fields so onPrepareDialog can fill the
     * view and onSaveInstanceState can carry them across recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set just before the info dialog is shown and cleared by its OK button or by cancelling.
     * onPrepareDialog fills the view only while it is true.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the description inside the info dialog. It is saved on recreation and
     * applied again after layout.
     */
    int trackInfoScrollY;

    /**
     * Metadata tasks may call this from a worker thread, so the dialog work is posted to the
     * main-thread handler. The task references are cleared first so a cancel cannot reach a
     * finished task.
     */
    void showTrackInfo(final AudioItem item, final LoadResult result) {
        // Clear out finished task
        trackInfoTask = null;
        trackInfoItem = null;

        // Dismiss progress dialog and show the track info
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    String trackInfoText = "";
                    // LoadResult.empty() is compared by reference, so only that exact instance
                    // counts as "no result" and leaves the stats text empty.
                    if (result != null && result != LoadResult.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A non-empty stream song title goes under the item title after a blank
                        // line. Example: "Radio" with song "Song A" becomes "Radio", an empty
                        // line, then "Song A".
                        String fullTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
                        trackInfoTitle = fullTitle;
                        // A non-zero streamStatus shows online. Listener counts, peak, maximum and
                        // bitrate follow, one per line, without a separator after the last.
                        trackInfoText += getString(result.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
                        trackInfoText += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline;
                        trackInfoText += getString(R.string.metadata_peak_listeners, result.peakListeners) + newline;
                        trackInfoText += getString(R.string.metadata_max_listeners, result.maxListeners) + newline;
                        trackInfoText += getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }
                    // Stream stats fill the Shoutcast section. Artist, album and year are emptied
                    // so onPrepareDialog hides those rows for streams.
                    trackInfoShoutcast = trackInfoText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });

        }
    }

    // Item whose track info is being read
    AudioItem trackInfoItem;

    // Track info AsyncTask
    MetadataTask trackInfoTask;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // An indeterminate progress dialog shows while metadata loads. Cancelling it cancels
            // the running task and removes the dialog so the next request builds a fresh one.
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            case DIALOG_SHOW_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                // Return the completed dialog
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Called on every showDialog, so a dialog reused from an earlier request gets the current
        // fields each time.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    // An empty title shows the track_has_no_title string instead.
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                    // Each section (artist, album, year, Shoutcast, description) shows its
                    // heading, divider line and text only when the text is non-empty. Otherwise
                    // all three are hidden.
                    View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.VISIBLE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeadingView != null)
                            artistHeadingView.setVisibility(View.GONE);
                        if (artistLineView != null)
                            artistLineView.setVisibility(View.GONE);
                        if (artistTextView != null)
                            artistTextView.setVisibility(View.GONE);
                    }

                    View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.VISIBLE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeadingView != null)
                            albumHeadingView.setVisibility(View.GONE);
                        if (albumLineView != null)
                            albumLineView.setVisibility(View.GONE);
                        if (albumTextView != null)
                            albumTextView.setVisibility(View.GONE);
                    }

                    View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.VISIBLE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeadingView != null)
                            yearHeadingView.setVisibility(View.GONE);
                        if (yearLineView != null)
                            yearLineView.setVisibility(View.GONE);
                        if (yearTextView != null)
                            yearTextView.setVisibility(View.GONE);
                    }

                    // Filled only for live streams by showTrackInfo. File metadata sets it to "",
                    // which hides the section.
                    View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeadingView != null)
                            shoutcastHeadingView.setVisibility(View.GONE);
                        if (shoutcastLineView != null)
                            shoutcastLineView.setVisibility(View.GONE);
                        if (shoutcastTextView != null)
                            shoutcastTextView.setVisibility(View.GONE);
                    }

                    // A description found in the layout also restores the saved scroll offset.
                    View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);

                            // Scroll to the last position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null) {
                                // The scroll is posted so it runs after layout, when the
                                // ScrollView knows its content height. An immediate scrollTo could
                                // have no effect.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeadingView != null)
                            descriptionHeadingView.setVisibility(View.GONE);
                        if (descriptionLineView != null)
                            descriptionLineView.setVisibility(View.GONE);
                        if (descriptionTextView != null)
                            descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Preparing this dialog is what starts the metadata read. With no item set, the
                // dialog is removed on the next main-loop turn rather than during its own
                // preparation.
                final AudioItem item = trackInfoItem;
                if(item == null) {
                    if(handler != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    });
                    return;
                }
                // Live streams use the Shoutcast task, but only when the uri differs from
                // lastBadHtml. Otherwise the info dialog opens straight away with the item's own
                // title and description.
                if (item.type.isLiveStream()) {
                    // Extract Shoutcast metadata
                    if(isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        // The status callback is built with this activity and the item; the task
                        // reads the stream given by item.uri.
                        ShoutcastMetadataTask task = new ShoutcastMetadataTask(new Audio28465_StatusCallback(this, item));
                        trackInfoTask = task;
                        task.execute(new String[] {item.uri});
                    }
                    else {
                        showTrackInfo(item, LoadResult.empty());
                    }
                    break;
                }

                trackInfoItem = item;
                // One listener serves both the asset and the file task. Success posts to the
                // handler, and failure falls back to showTrackInfo with an empty result.
                MetadataListener listener = new MetadataListener() {
                    @Override
                    public void onMetadataReady(final TrackMetadata metadata) {
                        // Clear out finished task
                        trackInfoTask = null;
                        trackInfoItem = null;

                        // Dismiss progress dialog and show the track info
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    // An empty tag title falls back to the playlist title. Album,
                                    // artist and year come from the tags, and the description from
                                    // the item.
                                    trackInfoTitle = metadata.title.length() > 0 ? metadata.title : item.title;
                                    trackInfoAlbum = metadata.album;
                                    trackInfoArtist = metadata.artist;
                                    trackInfoYear = metadata.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_SHOW_TRACK_INFO);
                                }
                            });
                        }
                    }

                    // Unreadable tags lead to a dialog built from the item's own title and
                    // description, with no extra sections.
                    @Override
                    public void onMetadataError() {
                        // Unreadable tags: the dialog shows the item's own title and description.
                        showTrackInfo(item, LoadResult.empty());
                    }
                };

                // Asset paths join the playlist folder and the file name. Example: folder "audio"
                // and "a.mp3" give "audio/a.mp3", while a null or empty folder leaves "a.mp3".
                if (item.isAsset()) {
                    // Extract ID3 metadata from asset file
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;

                    try {
                        // Read file from assets folder
                        String filename = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        // openFd throws IOException for missing assets and for assets stored
                        // compressed. The catch below handles both.
                        task.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                    } catch (IOException e) {
                        // On failure the task references are cleared and the info dialog still
                        // opens, with the item's own data, on the next main-loop turn.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, LoadResult.empty());
                                }
                            });
                        }
                    }
                }
                else {
                    // Extract metadata from file at specified path
                    FileMetadataTask task = new FileMetadataTask(listener);
                    // Any other item is read as a file path, using the uri as it is.
                    trackInfoTask = task;
                    task.execute(new String[] {item.uri});
                }
                break;
            }
        }
    }

    /**
     * Check the current shuffle and repeat mode menu items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle mode menu item
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Checks the submenu entry that matches the saved shuffle mode before the menu is shown.
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                // Only SEQUENTIAL maps to "off"; any other saved mode checks "on".
                int id = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkItem = sub.findItem(id);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        // Check the current repeat mode menu item
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                int id;
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    // default sits with OFF, so an unexpected RepeatMode value checks the "off"
                    // entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem checkItem = sub.findItem(id);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from setSoundWithPermission. An empty grantResults array means the
        // request was interrupted, and then nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Set the ringtone.
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Set the notification sound.
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted. Set the alarm sound.
                    setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending values are cleared after every result, including denials and codes handed to
        // super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }


    // Capture the request code and track position for setting a sound so we can
    // request permissions from the user if needed and continue the operation
    int pendingRequestCode = -1;

    /**
     * Android Activity life cycle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first; the base class is expected to set the content view, since
        // the views below are looked up right after.
        super.onCreate(savedInstanceState);

        // Create the local broadcast manager
        localBroadcast = LocalBroadcastManager.getInstance(this);

        // The toolbar title comes from the activity's title string.
        setToolbarTitle(R.string.Audio28465_activity_title);

        // Activate the music player controls
        ViewStub playerControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub is replaced by the music_controls layout. setInflatedId(View.NO_ID) keeps
        // whatever id the inflated root declares in its layout.
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.music_controls);
            playerControls.setInflatedId(View.NO_ID);
            View resourceView = playerControls.inflate();
            if (resourceView == null)
                playerControls.setVisibility(View.GONE);
        }

        // Set the Play, Pause, Next and Previous buttons listeners
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        // Play, pause, previous, next, shuffle and repeat all go to this activity's onClick, which
        // tells them apart by view id.
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        // Set the shuffle and repeat indicator click listeners
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // Get the playlist recycler view
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when rows change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Restore instance state
        boolean isNewHtml = false;
        // The app name resource is resolved once. It supplies share text when no track text is
        // available.
        if (fallbackTitleRes == -1)
            fallbackTitleRes = AppLabels.getAppNameResId(this);
        // Restores the track info dialog state, the title text and the refresh flags. The dialog
        // itself is shown again by the legacy dialog mechanism from showingTrackInfo and
        // trackInfoItem.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-progress request means the metadata fetch will be redone; this flag also
            // makes the load below ignore saved playlist age.
            isNewHtml = trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Auto play track from the launching intent
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra asks for a track to be played once the service connects or
            // the playlist arrives; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        // Reset pending first track
        pendingFirstTrack = false;

        // Load or build the playlist unless the playlist manager is already working on it
        if (!Audio28465_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the resource arrays describe an automatic playlist that the manager
            // must build. Static lists are built right here instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio28465_track_types, R.array.Audio28465_track_files);
            if (playlistExpandable) {
                // The activity has an automatic playlist definition so we load it
                refreshNeeded = true;
                // A max age of 0 is used while restoring a track info request or dialog. Otherwise
                // a saved file younger than 24 hours qualifies.
                loadPlaylist(isNewHtml || showingTrackInfo ? 0L : PLAYLIST_MAX_AGE_MILLISECS);
            } else {
                // The activity has a static playlist definition so create the playlist object
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // Static case: the list is built from the four resource arrays with saved modes
                // and shown immediately, without the manager service.
                playlistBuilder.path = "Audio28465/playlist_254761_266178_28465";
                Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Audio28465_track_files, R.array.Audio28465_track_titles, R.array.Audio28465_track_descriptions, R.array.Audio28465_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getSavedShuffleMode();
                trackBuilder.repeatMode = getSavedRepeatMode();
                trackBuilder.ownerClassName = this.getClass().getName();
                playlist = trackBuilder.build();

                // Update the playlist adapter data
                updatePlaylistAdapter();
            }
        } else {
            // The manager is already loading or expanding, so only a fresh start works the flags
            // out again. A recreated activity keeps the values restored from the bundle.
            if (savedInstanceState == null)
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio28465_track_types, R.array.Audio28465_track_files);

            // A running expansion gets its refresh animation back; PLAYLIST_EXPANDED stops it.
            if (Audio28465_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show ad(s)
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            // Holds one of the Surface.ROTATION_* values; it stays -1 without a default display.
            displayRotation = d.getRotation();
        }

        // Set colors from theme
        applyThemeColors(-1);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu, and the group id selects
        // the action. An id of -1 goes to super.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case MENU_PROPERTIES_GROUP_ID:
                    // Setting trackInfoItem before showDialog is needed, because onPrepareDialog
                    // reads it to start the metadata task.
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem != null) {
                            audioItem.type.isLiveStream();

                            // Show a modal dialog while we get the track info
                            trackInfoItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                case 1:
                    // Set ringtone
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes two permission steps: WRITE_SETTINGS first through
                        // the settings screen, then storage inside setSoundWithPermission. The
                        // menu event counts as handled even while the permissions are pending.
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            // It will handle read/write external storage permissions in case we
                            // need to copy the file to create a ringtone
                            setSoundWithPermission(1, position);
                        } else
                            requestWriteSettingsPermission(1, position);
                        return true;
                    }
                    break;

                case 2:
                    // Set notification sound
                    if (notificationMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            // Same two-step permission flow as the ringtone, with request code 2.
                            setSoundWithPermission(2, position);
                        } else
                            requestWriteSettingsPermission(2, position);
                        return true;
                    }
                    break;

                case 3:
                    // Set alarm sound
                    if (alarmMenuEnabled) {
                        boolean canWriteSettings = canWriteSettings();
                        if (canWriteSettings) {
                            // Same flow with request code 3, the alarm sound.
                            setSoundWithPermission(3, position);
                        } else
                            requestWriteSettingsPermission(3, position);
                        return true;
                    }
                    break;

                case 4:
                    // Share audio file
                    if (shareMenuEnabled) {
                        // Share builds text from getNowPlayingText. Because that always passes
                        // through the listening_to template, the app name fallback applies only
                        // when that template yields an empty string.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String msg = getNowPlayingText(audioItem);
                                if (msg.length() == 0)
                                    msg = getString(R.string.listening_to, AppLabels.getAppName(this, fallbackTitleRes));

                                // Create a share intent
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;

                // Download-and-play applies only to cacheable, non-stream items. A PendingIntent
                // for the play request goes along so playback can start once the download
                // finishes.
                case 11:{
                    // Play track and download file if needed
                    Playlist localPlaylist = playlist;
                    if (localPlaylist != null) {
                        AudioItem audioItem = localPlaylist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {

                            // Create the autoplay Intent
                            int requestCode = IdGenerator.nextId();
                            String audioTitle = audioItem.title;
                            Intent audioIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", position);
                            audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                            if (localPlaylist != null)
                                audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_ID", localPlaylist.id);
                            audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_MANAGER_PREFIX", Audio28465_PlaylistManager.getActionPrefix());
                            if (audioTitle != null && !audioTitle.isEmpty())
                                audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TITLE", audioTitle);

                            // A second PendingIntent carries the playlist load request, so the
                            // service can get the playlist back from the JSON file when it plays
                            // later.
                            Intent loadPlaylistIntent = Audio28465_PlaylistManager.createLoadIntent(this, "Audio28465_playlist.json");
                            PendingIntent callbackIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0);
                            audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYLIST_LOAD_INTENT", callbackIntent);
                            PendingIntent returnIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);

                            // Without a bound cache service, a DOWNLOAD intent with auto play
                            // extras starts it; otherwise the bound service is called directly
                            // with the same return intent.
                            if (returnIntent != null) {
                                // Download the file with auto play
                                if(cacheService == null) {
                                    Intent downloadIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY_INTENT", returnIntent);
                                    startService(downloadIntent);
                                }
                                else {
                                    cacheService.download(audioItem.uri, false, true, returnIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                        .show();
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Downloads without playing. An unbound cache service is started with AUTOPLAY
                // false, and a bound one queues the download.
                case 12:{
                    // Download the file
                    Playlist localPlaylist = playlist;
                    if (localPlaylist != null) {
                        AudioItem audioItem = localPlaylist.getItem(position);
                        if(audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if(cacheService == null) {
                                Intent downloadIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("fr.norvivan.duaalmoslim1.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            else {
                                cacheService.enqueueDownload(audioItem.uri);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the event falls through as
                // unhandled.
                case 13:{
                    // Stop downloading the file
                    Playlist localPlaylist = playlist;
                    AudioCacheService localCacheService = cacheService;
                    if (localPlaylist != null && localCacheService != null) {
                        AudioItem audioItem = localPlaylist.getItem(position);
                        if(audioItem != null) {
                            localCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both ids play the row the same way a normal row click does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;
                // Pause applies only when the service is playing this list and this row is its
                // current item; other rows fall through.
                case 16:{
                    // Pause current track
                    AudioService localService = audioService;
                    Playlist localPlaylist = playlist;
                    if(localService != null && localPlaylist != null && localPlaylist.isSameAs(localService.getPlaylist()) && localPlaylist.isCurrentIndex(position)) {
                        localService.startPosition = 0;
                        localService.setAutoPlay(false);
                        Intent audioIntent = new Intent(localService.getPauseAction(), null, this, localService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                    break;
                }
                // Same checks as pause, but sends the stop action.
                case 17:{
                    // Stop current track
                    AudioService localService = audioService;
                    Playlist localPlaylist = playlist;
                    if(localService != null && localPlaylist != null && localPlaylist.isSameAs(localService.getPlaylist()) && localPlaylist.isCurrentIndex(position)) {
                        localService.startPosition = 0;
                        localService.setAutoPlay(false);
                        Intent audioIntent = new Intent(localService.getStopAction(), null, this, localService.getClass());
                        startService(audioIntent);
                        return true;
                    }
                    break;
                }
                // On the current playing row this seeks to 0 and resets the saved progress. On
                // other rows only the cached progress is reset, which needs the cache service.
                // Rows are redrawn after either change.
                case 18:{
                    // Go to start of track
                    AudioService localService = audioService;
                    Playlist localPlaylist = playlist;
                    AudioCacheService localCacheService = cacheService;
                    if(localService != null && localPlaylist != null) {
                        boolean updated = false;
                        if(localPlaylist.isSameAs(localService.getPlaylist()) && localPlaylist.isCurrentIndex(position)) {
                            localService.startPosition = 0;
                            localService.setAutoPlay(false);
                            localService.seekTo(0);
                            if(localCacheService != null) {
                                localCacheService.setItemProgress(localPlaylist.getItemUri(position), 0);
                            }
                            updated = true;
                        } else if(localCacheService != null) {
                            localCacheService.setItemProgress(localPlaylist.getItemUri(position), 0);
                            updated = true;
                        }
                        if(updated) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if(adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Delete works with or without a bound cache service: unbound sends a DELETE
                // intent, bound calls the service directly.
                case 19:{
                    // Delete the downloaded track
                    Playlist localPlaylist = playlist;
                    AudioCacheService localCacheService = cacheService;
                    if (localPlaylist != null) {
                        AudioItem audioItem = localPlaylist.getItem(position);
                        if(audioItem != null) {
                            if(localCacheService == null) {
                                Intent deleteIntent = new Intent("fr.norvivan.duaalmoslim1.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("fr.norvivan.duaalmoslim1.extra.FROM_URI", audioItem.uri);
                                startService(deleteIntent);
                            }
                            else
                                localCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Unknown groups go to the base class.
                default:
                    return super.onContextItemSelected(item);
            }
            // A known group whose action did not run, such as a disabled menu, also reaches here
            // and reports the event as handled.
            return true;
        }
        // Items with id -1 carry no row and belong to the base class.
        return super.onContextItemSelected(item);
    }

    // Options menu method
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Creating the instance of MenuInflater to inflate the menu
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu from resource file into the menu object
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set icons for items that appear in action bar
        if(shareActionVisible) {
            // The share item always sits in the action bar with its icon; when shareActionVisible
            // is false it is removed from the menu.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else { //Removing Share Item from menu
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable playlists. Keeping the reference lets a
        // deferred animation request start now, and without it the start and stop calls do
        // nothing.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
                startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload takes the inflater and a flag; its return value decides whether
        // the menu is shown.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Ad management
    /**
     * Reload ad if ad is configured.
     */
    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container that onCreate uses.
        super.onDelayedAdLoad();

        // Show ad(s)
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The running metadata task is cancelled and references are dropped before
        // super.onDestroy. audioService becomes null here only.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled stays false for items that should also reach the base class; see the end of the
        // method.
        boolean handled = false;

        // Handle item selection
        int id = item.getItemId();
        switch (id) {
            // The scroll position is saved before the reload so updatePlaylistAdapter can scroll
            // back to it once the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // The service's loaded track comes first. The no_track placeholder never becomes share
            // text, and remote items add their uri.
            case R.id.share: {
                String msg = "";

                // Get the currently playing track from the service.
                AudioService service = audioService;
                if (service != null && service.isTrackLoaded()) {
                    // Get track title
                    String trackTitle = service.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        msg = getString(R.string.listening_to, trackTitle);

                    // Append the current item link if streaming
                    AudioItem playbackItem = service.getCurrentItem();
                    if (playbackItem != null && playbackItem.isRemote()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += playbackItem.uri;
                    }
                } else {
                    // Get the current item from the playlist
                    int playlistItem = playlist != null ? playlist.getCurrentIndex() : -1;
                    if (playlistItem != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        msg = getNowPlayingText(currentItem);
                    }
                }

                // An empty message falls back to "listening to" with the app name.
                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, AppLabels.getAppName(this, fallbackTitleRes));

                // Create a share intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // This item always shows no_current_track and does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            // The mode changes without a toast, and handled stays false so the base class also
            // receives the item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat mode changes only with a playlist; otherwise the item goes to the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else
                    handled = false;
                break;

            // Stop sends the service's stop action when a service exists and counts as handled
            // even without one.
            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to the base class, and false is returned only when it declines too.
        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }
        return true;
    }

    /**
     * Save the list position when the activity is paused.
     */
    @Override
    protected void onPause() {
        // Saving the scroll position here covers every path that leaves the screen.
        super.onPause();

        // Save the scroll position
        savePlaybackState();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it during a
        // configuration change, which runs after onPause.
        retainingInstance = false;
    }

    private boolean retainingInstance;

    /**
     * Remember that the instance is being retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is kept across a configuration change; the value itself comes
        // from the base class.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Reload or expand the playlist when returning from a stopped state.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists react. The manager's status picks the action: EXPANDED expands
        // again, SAVED reloads with the 24-hour age limit, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio28465_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Status indicates the playlist was expanded so refresh
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Status indicates the playlist was saved so load
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restore saved instance state
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save current UI state
        super.onSaveInstanceState(savedInstanceState);
        // The in-progress item is stored only when a metadata request is running, so onCreate can
        // resume it.
        if(trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        // Kept under the key "LastBad7Html"; onCreate reads the same key.
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the current description scrollview scrollY
        if(showingTrackInfo && trackInfoView != null) {
            // The description scroll position is read from the live view only while the dialog is
            // showing. Otherwise the last known trackInfoScrollY is not saved.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if(view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Preserve the Action Bar Refresh action
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        // The refresh flags are saved so a recreated activity rebuilds the menu item and animation
        // without asking the manager again.
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save the status text
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    protected void onStart() {
        // super.onStart runs before binding so the base class is started when connection callbacks
        // arrive.
        super.onStart();

        // Get preferred player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start or bind to the audio player
        if (!serviceBound && !serviceBinding) {
            // Marks the bind as in progress so a second onStart before the connection does not
            // bind again.
            serviceBinding = true;
            // The START action with player type 0 binds and creates the audio service;
            // BIND_AUTO_CREATE keeps it alive while bound.
            Intent audioIntent = new Intent("fr.norvivan.duaalmoslim1.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);

            // Bind to the media service
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service and its receiver are set up inside the same guard, so they are
            // bound only when the audio binding is new.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Receivers use LocalBroadcastManager, so only broadcasts sent inside this app reach
            // them.
            if (cacheServiceReceiver == null) {
                IntentFilter cacheFilter = new IntentFilter("fr.norvivan.duaalmoslim1.AudioCache.broadcast.STATUS_CHANGE");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DOWNLOADED");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.DELETED");
                cacheFilter.addAction("fr.norvivan.duaalmoslim1.AudioCache.broadcast.ERROR");
                cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
                cacheServiceReceiver = new AudioCacheServiceReceiver();
                LocalBroadcastManager.getInstance(this).registerReceiver(cacheServiceReceiver, cacheFilter);
            }
        }

        // Start listening for audio broadcasts
        if (audioServiceReceiver == null) {
            // State, title, position, track and error broadcasts from the audio service all go to
            // one receiver, which drops them unless this list is playing.
            IntentFilter stateFilter = new IntentFilter("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED");
            stateFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED");
            stateFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED");
            stateFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.TRACK_CHANGED");
            stateFilter.addAction("fr.norvivan.duaalmoslim1.broadcast.ERROR");
            stateFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcast.registerReceiver(audioServiceReceiver, stateFilter);
        }

        // Start listening for set ringtone service broadcasts
        if (setRingtoneReceiver == null) {
            // Results from SetRingtoneService.
            IntentFilter ringtoneFilter = new IntentFilter("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcast.registerReceiver(setRingtoneReceiver, ringtoneFilter);
        }

        // Start listening for playlist manager broadcasts
        if (playlistManagerReceiver == null) {
            // Load, failure, save, expand and error replies from the playlist manager. Each reply
            // is handled only while the activity is started.
            IntentFilter playlistManagerFilter = new IntentFilter("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcast.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // audioService may still hold a reference from an earlier binding, so this shows the last
        // known state. onServiceConnected refreshes again once bound.
        refreshPlaybackUi();
    }

    /**
     * Save the playlist, unbind from the audio service and unregister the broadcast receivers.
     */
    @Override
    protected void onStop() {
        // Expandable playlists are saved unless the manager is already saving or expanding. The
        // cache sync is cancelled before its service is unbound.
        super.onStop();

        // Save playlist
        if (playlistExpandable && !Audio28465_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        // Stop the cache update task
        if(cacheUpdateTask != null) {
            // Cancelling the sync stops its loop at the next item and keeps onPostExecute from
            // redrawing.
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // Unbind from the audio service
        if (cacheBound) {
            // The cache binding and receiver are released together, matching how onStart created
            // them.
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (cacheServiceReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // The audio service is unbound even while the binding is still pending, so a connection
        // that has not arrived yet is dropped too.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Stop listening for broadcast messages
        if (audioServiceReceiver != null) {
            // Receivers are unregistered and set to null so onStart registers them afresh next
            // time.
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Stop listening for set ringtone service broadcasts
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Stop listening for playlist manager broadcasts
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clean up
        trackTitleView = null;

        // Clearing the seek bar also ends progressTicker: a tick that is already posted sees null
        // and does not reschedule.
        seekBar = null;

        // Stop the refresh animation
        stopRefreshAnimation();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics gets the activity's title string.
        return getString(R.string.Audio28465_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base class gets the parent activity class names from a string array resource.
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Apply the toolbar swatch colors to the music controls.
     *
     * @param backgroundColor Background color (-1 if none)
     * @param controlColor Control color
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlColor) {
        if (backgroundColor != -1) {
            // -1 means the swatch has no background color, and the container keeps its own. The
            // control color is applied in both cases.
            toolbarColor = backgroundColor;

            // Fill the music controls container background
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null)
                container.setBackgroundColor(toolbarColor);
        }

        // Apply text theme colors
        applyThemeColors(controlColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The screen uses the audio_main layout.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // The settings screen gives no useful result code, so canWriteSettings decides. If it is
        // granted, the stored request resumes and may still ask for storage permission.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Return from Write Settings permission request
                // This doesn't return a result code. You have to check Settings.System.canWrite()
                // to see if the permission was granted.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
                else {
                    // A refusal abandons the pending sound request.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // super still sees every result, including this one.
        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    protected boolean isParentReachable() {
        // The base class helper answers with this activity and the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play gives this activity's list to the service and starts at the list's current
            // index, or 0 without a list. Nothing happens before the service is bound.
            if (v.getId() == R.id.play) {
                if(audioService != null) {
                    // Start the audio player
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.TRACK_INDEX", trackIndex);
                    audioIntent.putExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                    startService(audioIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (v.getId() == R.id.pause) {
                // Create a pause intent
                if(audioService != null) {
                    // Pause and stop use the service's action strings and are ignored until the
                    // service is bound.
                    Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (v.getId() == R.id.stop) {
                // Create a stop intent
                if(audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (v.getId() == R.id.prev) {
                // Go to the previous track
                if (isCurrentPlaylistPlaying()) {
                    // While this list is playing, previous and next go through the service.
                    // Otherwise only the list's current index moves and rows are redrawn, with no
                    // playback started.
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                }
            } else if (v.getId() == R.id.next) {
                // Advance to the next track
                if (isCurrentPlaylistPlaying()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else {
                    if (playlist != null) {
                        // MANUAL marks the advance as user-driven; the same idle handling as
                        // previous applies.
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                }
            } else if (v.getId() == R.id.indicator_shuffle) {
                // The toggle starts from the saved mode rather than the list's field, so it works
                // before a playlist exists.
                Playlist.ShuffleMode currentMode = getSavedShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (v.getId() == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast at each step.
                Playlist.RepeatMode currentMode = getSavedRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // Media Player type according to user preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Hand the given playlist to the audio service, keeping the playing track current
     * when the service list matches the new one.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Hands newList to the service while keeping the playing track current. Callers assign
        // playlist = newList first, so the comparison with playlist below is a comparison with
        // newList.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.resetSharedState();
                // An old list identical to the new one needs no index matching. A list that is not
                // the same at all leaves the service untouched.
                if (!oldList.isIdenticalTo(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        return;
                    }

                    // The old index is kept if it still points at the service's current item.
                    // Otherwise the playing item is searched in newList by item, then by uri;
                    // example: old index 3 stale, item found at 5, so 5 is used.
                    int index = oldList.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(oldList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = newList.indexOf(playingItem);
                            if (index == -1)
                                index = newList.indexOfUri(playingItem.uri);
                        } else
                            index = -1;
                    }
                    // A result of -1 or out of range leaves newList's current index as it was.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The player state is copied so newList reports the service's real state.
                newList.playerState = audioService.getPlaybackState();
            }
            // A service without a list also receives newList.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Return true if the cached file with the given name exists.
     */
    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service and a non-empty name whose file exists at the path
        // the service reports.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Broadcast receiver for the audio cache service.
     */
    private AudioCacheServiceReceiver cacheServiceReceiver;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast receiver for SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("fr.norvivan.duaalmoslim1.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("fr.norvivan.duaalmoslim1.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Broadcast receiver for AudioService.
     * <p/>
     * Uses isCurrentPlaylistPlaying() to verify that the status is for the current playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped unless the service is playing this activity's list, so
            // another screen's playback never changes this UI.
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("fr.norvivan.duaalmoslim1.broadcast.STATE_CHANGED".equals(action)) {
                // Playback state changed
                String playbackState = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.STATE");
                intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state string; the service must send a
                // PlaybackState constant name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
                switch (state) {
                    // Stopped: bar and time go back to zero, Play shows and the blink stops. The
                    // title is cleared unless it already shows the no_track placeholder.
                    case Stopped:
                        // Move to beginning
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        resetTimeBlink();

                        // Clear the track title
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // Playing reloads the full playback state first, then forces the Pause button
                    // and stops the blink.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;

                    // Preparing shows the incoming track's title and the Pause button with times
                    // at zero, before playback starts.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    // Paused shows Play and starts blinking the current time; resetTimeBlink stops
                    // it on the next Playing, Preparing or Stopped state.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink time display
                        if (blinker != null)
                            blinker.start();
                        break;
                }

                // Notify playlist adapter that the current item has changed
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Every state change redraws the rows so the current-item marker follows the
                // service.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("fr.norvivan.duaalmoslim1.broadcast.POSITION_CHANGED".equals(action)) {
                // Get playback position
                if (seekBar != null) {
                    // Position updates move the bar and label only while a seek bar is cached.
                    int seekPosition = intent.getIntExtra("fr.norvivan.duaalmoslim1.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("fr.norvivan.duaalmoslim1.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Set the current track title if one is available
                String trackTitle = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, a non-placeholder
                // title becomes "" so the last track's name does not linger.
                if (trackTitle == null || trackTitle.length() == 0)
                    trackTitle = getString(R.string.no_track);
                else if (audioService!= null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    trackTitle = "";
                setTrackTitle(trackTitle);
            } else if ("fr.norvivan.duaalmoslim1.broadcast.ERROR".equals(action)) {
                // Set the error message if one occurred
                String errorMessage = intent.getStringExtra("fr.norvivan.duaalmoslim1.extra.ERROR_MESSAGE");
                // Error text replaces the title only when the broadcast carries one.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Stop the time blink and show the current time.
     */
    private void resetTimeBlink() {
        // Does nothing until the time view has been looked up. Otherwise it stops blinking and
        // leaves the time visible, because the blink may have stopped on the hidden phase.
        if(blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set the status message.
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons still see the latest title.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Set the track current time.
     */
    private void setCurrentTime(String currentTime) {
        // Looked up once and then reused.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Set the track total time.
     */
    private void setTotalTime(String totalTime) {
        // Looked up once and then reused.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Broadcast receiver for the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Load and expand replies replace the activity's playlist with the one the manager
            // holds statically, apply the saved modes, sync the service, and refresh the adapter
            // and icons.
            String action = intent.getAction();

            if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before the playlist is replaced: the service counts as on our list when
                // it has none or when it matches the old list.
                boolean isCurrentTrackPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio28465_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // After a load the new list is also saved back to the JSON file, keeping the
                    // saved copy in step with the modes just applied.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the playlist adapter data
                    updatePlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Save the updated playlist
                    savePlaylist();

                    // A service that was on the old list now points at the new instance, starting
                    // at position 0.
                    if (isCurrentTrackPlaying) {
                        // Update the playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update UI with new service state
                    refreshPlaybackUi();

                    // Start blinking the time if paused
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        // As after connecting, a paused service for this list starts the time
                        // blink.
                        AudioService.PlaybackState state = audioService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null)
                                blinker.start();
                        }
                    }
                }
            } else if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Unable to load recorded playlist, expand
                expandPlaylist();
            } else if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // If the service is playing the current playlist we'll update it to point to the new list
                boolean isCurrentTrackPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist newPlaylist = Audio28465_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Update the playlist adapter data
                    updatePlaylistAdapter();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (isCurrentTrackPlaying) {
                        // Update the playlist in the audio service
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stop the refresh animation
                stopRefreshAnimation();
            } else if ("fr.norvivan.duaalmoslim1.Audio28465.PlaylistManager.broadcast.ERROR".equals(action)) {
                // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes the UI,
                // by stopping the refresh animation.
                String status = intent.getStringExtra("fr.norvivan.duaalmoslim1.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Status does not represent an error
                            break;
                    }
                }
            }
        }
    }

    // Updates the cache state of the playlist items
    final class CacheUpdateTask extends AsyncTask {
        /**
         * Set by the cache connection callback before execute; doInBackground reads playlist,
         * audioService and cacheService through it.
         */
        Audio28465 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] objects) {

            // Becomes true when any item's cache flag or state changes, so onPostExecute redraws
            // the rows only when needed.
            boolean needsUpdate = false;
            Playlist pl = activity.playlist;
            if(pl != null && activity.cacheService != null) {

                // The caching and auto-download settings are read once per pass.
                boolean prefsCaching = CacheSettings.isCachingEnabled();
                boolean prefsDownloads = CacheSettings.isAutoDownloadEnabled();

                // Scan the audio items in playlist and update their status.
                if (activity.audioService != null) {
                    // Match media player state to the UI
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another list, AudioItem.empty() is used as the current item, so
                    // isSameItem gives no match on any row.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled before each item, so onStop's cancel ends the
                    // pass at the next row.
                    for( int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null) {
                            String path = item.uri;
                            boolean isCurrentItem = item.isSameItem(currentItem);
                            if(activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                // An internal-storage item loses its flag when caching is off or
                                // its file is missing. A DOWNLOADED item is flagged cached if its
                                // file exists and otherwise goes back to NONE.
                                if(cacheItem.inInternalStorage) {
                                    if(!(prefsCaching && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        needsUpdate = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(prefsCaching && activity.cacheFileExists(cacheItem.fileName)) {
                                        // File is present, mark the item as cached
                                        activity.cacheService.setItemFlag(path, true);
                                    }
                                    else {
                                        // File is missing, reset the state
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, queued cacheable non-stream items are
                                // handed to the download queue again.
                                if(prefsDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.uri);
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // Stopped if playlist is different or current item is different
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
                                    // An item still marked PLAYING or STREAMING is set to STOPPED
                                    // when this list is not the one playing or the item is not the
                                    // current one.
                                    needsUpdate = true;
                                }
                            }

                            // Match the item with the currently playing item
                            if(isCurrentPlaylist && isCurrentItem) {
                                // Update state on the active item
                                if(activity.audioService.isPlaying()) {
                                    // The current row of the playing list shows STREAMING or
                                    // PLAYING depending on the service, or PAUSED when paused.
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
                                    needsUpdate = true;
                                }
                                else if(activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file-presence checks run, and play states
                    // are left as they are.
                    int count = activity.playlist.size();
                    for( int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.containsItem(path)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(path);
                                if (cacheItem.inInternalStorage) {
                                    if (!(prefsCaching && activity.cacheFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        needsUpdate = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (prefsCaching && activity.cacheFileExists(cacheItem.fileName)) {
                                        // File is present, mark the item as cached
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        // File is missing, reset the state
                                        activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
                                    }

                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            }
            else if(activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // The flag is boxed because the raw AsyncTask returns Object; onPostExecute casts it
            // back.
            return new Boolean(needsUpdate);
        }

        @Override
        protected void onPostExecute(Object status) {
            // Runs on the main thread; rows are redrawn only for a completed pass that changed
            // something, and only while the list view exists.
            Boolean isDirty = (Boolean)status;
            if(!isCancelled() && isDirty && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }

}
