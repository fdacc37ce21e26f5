/*
 * Builds a notification-settings screen: on first resume it reads a resource array of channels,
 * inflates one row with a switch per channel, and restores each switch from locally stored
 * booleans. Each row's switch gets a generated view id that keys channelList, which holds the
 * channel's push tag and storage key. Toggling a switch looks up that entry, writes the value to
 * HSettings and to Pushwoosh as a boolean tag, and shows a toast. At setup every row also sends
 * its stored state to Pushwoosh, so the remote tags follow local storage.
 */
package net.zalsarix.app;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.pushwoosh.Pushwoosh;
import com.pushwoosh.notification.PushwooshNotificationSettings;
import com.pushwoosh.tags.Tags;

import java.util.HashMap;

import net.zalsarix.app.util.HSettings;
import net.zalsarix.app.util.Log;

public class FrgSettings extends Fragment
    implements View.OnClickListener {

  private static final String TAG = "FrgSettings";
  private ViewGroup channelHolder;
  private final HashMap<Integer, HashMap<String, String>> channelList = new HashMap<>();
  /**
   * Guards setupChannels so rows are added only on the first onResume of each view, not again
   * each time the fragment returns.
   */
  private boolean isLoaded = false;


  @SuppressWarnings("ConstantConditions")
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.frg_settings, container, false);

    channelHolder = v.findViewById(R.id.channelHolder);
    // A new view has no rows yet, so the next resume builds them again.
    isLoaded = false;

    v.findViewById(R.id.datenschutz).setOnClickListener(this);

    return v;
  }

  @Override
  public void onResume() {
    Log.v(TAG, "onResume");
    super.onResume();
    if (isLoaded) return;
    isLoaded = true;
    setupChannels();
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    // Datenschutz
    if (id == R.id.datenschutz) {
      Intent i = new Intent(App.getAppContext(), BrowserActivity.class);
      i.putExtra("type", "datenschutz");
      startActivity(i);
    }
  }

  private void setupChannels() {
    Log.v(TAG, "setupChannels");
    // Each item of R.array.channels refers to another typed array that describes one channel;
    // items without a resource id yield -1 and are skipped.
    TypedArray channels = getResources().obtainTypedArray(R.array.channels);
    for (int i = 0; i < channels.length(); i++) {
      int id = channels.getResourceId(i, -1);
      if (id >= 0)
        addChannel(getResources().obtainTypedArray(id));
    }
    channels.recycle();
    Log.v(TAG, "setupChannels. channelList: " + channelList);
  }

  private void addChannel (TypedArray channel) {
    Log.v(TAG, "addChanel");

    int id = Utils.generateViewId();
    // The channel array is positional: 0 name, 1 description, 2 Pushwoosh tag, 3 storage key.
    String name = channel.getString(0);
    String description = channel.getString(1);
    String pwTag = channel.getString(2);
    String storageId = channel.getString(3);
    channel.recycle();

    View view = View.inflate(getContext(), R.layout.channel, null);
    AppCompatTextView titleTV = view.findViewById(R.id.channelTitle);
    titleTV.setText(name);
    AppCompatTextView descTV = view.findViewById(R.id.channelDesc);
    descTV.setText(description);
    SwitchCompat switchNotification = view.findViewById(R.id.channelSwitch);
    // The switch's id is replaced by the generated one so the listener can map buttonView.getId()
    // back to this channel's entry in channelList.
    switchNotification.setId(id);
    switchNotification.setOnCheckedChangeListener(
        new CompoundButton.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.v(TAG, "id: " + buttonView.getId() + ", checked: " + isChecked);
            updateChannelStatus(buttonView.getId(), isChecked);
          }
        });
    boolean isEnabled = loadChannelStatus(storageId);
    // The listener is already attached, but the entry goes into channelList only below, so if this
    // restore changes the switch state the callback finds no entry and updateChannelStatus returns
    // without saving or showing a toast.
    switchNotification.setChecked(isEnabled);
    channelHolder.addView(view);

    HashMap<String, String> channelEntry = new HashMap<>();
    channelEntry.put("id", Integer.toString(id));
    channelEntry.put("pushTag", pwTag);
    channelEntry.put("storageKey", storageId);
    channelList.put(id, channelEntry);

    // Gespeicherten Status in Pushwoosh eintragen
    saveChannelStatusInPW(pwTag, isEnabled);
  }

  /**
   * Reads the stored flag for a storage key; a channel that was never toggled counts as enabled.
   */
  private boolean loadChannelStatus (String id) {
    Log.v(TAG, "loadChannelStatus. key: " +id);
        // Default true
      return HSettings.getBoolean(id, true);
  }

  private void updateChannelStatus (int id, boolean isChecked) {
    Log.v(TAG, "updateChannelStatus. id: " + id + ", enabled: " + isChecked);
    // Ids not registered by addChannel are ignored, so only rows built by setupChannels are saved.
    if (channelList == null || channelList.containsKey(id) == false) return;
    HashMap<String, String> channel = channelList.get(id);
    saveChannelStatusInStorage(channel.get("storageKey"), isChecked);
    saveChannelStatusInPW(channel.get("pushTag"), isChecked);
    if (isChecked)
      Toast.makeText(getContext(), getResources().getString(R.string.notificationsEnabled), Toast.LENGTH_LONG).show();
    else
      Toast.makeText(getContext(), getResources().getString(R.string.notificationsDisabled), Toast.LENGTH_LONG).show();
  }

  private void saveChannelStatusInStorage (String id, boolean isChecked) {
    Log.v(TAG, "saveChannelStatusInStorage. id: " + id + ", enabled: " + isChecked);
    HSettings.putBoolean(id, isChecked);
  }

  /**
   * Writes the channel's Pushwoosh tag with the given boolean. enableNotifications takes no channel
   * argument, so it stays on while any stored channel is enabled.
   */
  private void saveChannelStatusInPW (String pwTag, boolean isChecked) {
    Log.v(TAG, "saveChannelStatusInPW. pushTag: " + pwTag + ", enabled: " + isChecked);
    Pushwoosh.getInstance().setTags(Tags.booleanTag(pwTag, isChecked));
    boolean anyEnabled = isChecked;
    for (HashMap<String, String> channel : channelList.values())
      anyEnabled |= loadChannelStatus(channel.get("storageKey"));
    PushwooshNotificationSettings.enableNotifications(anyEnabled);
  }

}
