/*
 * The Leserreporter form: a reader sends a report with name, e-mail and message, and optionally a
 * photo chosen through FormPhoto. Send refuses an empty field; otherwise the photo goes up first
 * with BackendPhoto, and its fileId travels with the fields through BackendForm. Success empties
 * the form, a failure keeps what the reader typed; both are shown in a toast.
 */
package net.zalsarix.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.util.HashMap;

import net.zalsarix.app.util.Log;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Handles clicks for the photo, terms and send buttons; the view fields are set in onCreateView,
 * so onClick, send and onSent rely on the view having been created first.
 */
public class FrgForm extends Fragment
    implements View.OnClickListener {

  private static final String TAG = "FrgForm";
  /**
   * Holds the reader's current photo pick; onSent replaces it with a new instance after a
   * successful send, which drops the earlier selection.
   */
  private FormPhoto formPhoto;
  private EditText formName;
  private EditText formEmail;
  private EditText formMessage;
  private AppCompatImageView formPreview;
  /**
   * Disabled while a send is under way so a second click cannot start a second upload; onSent
   * enables it again on either outcome.
   */
  private View formSend;


  /**
   * Every id looked up below is expected in frg_form; the suppression silences nullability
   * warnings on these lookups.
   */
  @SuppressWarnings("ConstantConditions")
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.frg_form, container, false);

    formName = v.findViewById(R.id.formName);
    formEmail = v.findViewById(R.id.formEmail);
    formMessage = v.findViewById(R.id.formMessage);
    formPreview = v.findViewById(R.id.formPreview);
    formSend = v.findViewById(R.id.formSend);

    v.findViewById(R.id.formPhotoButton).setOnClickListener(this);
    v.findViewById(R.id.formAgb).setOnClickListener(this);
    formSend.setOnClickListener(this);

    // Created here with the fragment's context, so choosePhoto and onActivityResult work only
    // after the view exists.
    formPhoto = new FormPhoto(getContext());
    return v;
  }

  @Override
  public void onClick(View view) {
    int id = view.getId();
    // Branches on the clicked view's id; any other id is ignored.
    if (id == R.id.formPhotoButton) {
      choosePhoto();
    }
    // AGB
    else if (id == R.id.formAgb) {
      // BrowserActivity is told which page to show through the "type" extra, here "agb".
      Intent i = new Intent(App.getAppContext(), BrowserActivity.class);
      i.putExtra("type", "agb");
      startActivity(i);
    }
    else if (id == R.id.formSend) {
      send();
    }
  }

  private void choosePhoto() {
    Log.v(TAG, "choosePhoto");
    Intent chooser = formPhoto.createChoserIntent();
    // A null chooser means nothing can answer the pick (FormTest shows this with no picker app
    // registered), so the reader gets a toast instead of a crash from starting nothing.
    if (chooser == null) {
      Toast.makeText(getContext(), getString(R.string.unsupported_action), Toast.LENGTH_SHORT).show();
      return;
    }
    // The request code lets FormPhoto recognise its own result in onActivityResult.
    startActivityForResult(chooser, FormPhoto.SELECT_PHOTO_REQUEST);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // FormPhoto decides whether this result is its own and usable; only then is the preview
    // redrawn.
    if (formPhoto.onActivityResult(requestCode, resultCode, data))
      formPhoto.setBitmap(formPreview);
  }

  private void send() {
    // Values are trimmed, so a whitespace-only field counts as empty: a message of " " is refused.
    String name = formName.getText().toString().trim();
    String email = formEmail.getText().toString().trim();
    String message = formMessage.getText().toString().trim();
    Log.v(TAG, "send, name: " + name + ", email: " + email + ", photo: " + formPhoto.getSelectedPhotoPath());
    if (TextUtils.isEmpty(name) || TextUtils.isEmpty(email) || TextUtils.isEmpty(message)) {
      Toast.makeText(getContext(), getString(R.string.formRequired), Toast.LENGTH_LONG).show();
      return;
    }
    // Disabled only after validation passes, so a refused send leaves the button usable.
    formSend.setEnabled(false);

    // The fileId is added later by the photo callback, which is why the map is final and shared
    // with it.
    final Multimap<String, String> params = ArrayListMultimap.create();
    params.put("name", name);
    params.put("email", email);
    params.put("message", message);

    String photo = formPhoto.getSelectedPhotoPath();
    // Without a photo the form goes straight to BackendForm.
    if (photo == null) {
      sendForm(params);
      return;
    }

    final BackendPhoto backendPhoto = new BackendPhoto(getContext());
    HashMap<String, File> data = new HashMap<>();
    data.put("file", new File(photo));
    // The photo goes up alone under the part name "file", with no form fields.
    backendPhoto.call(getString(R.string.urlFormPhoto), "POST", ArrayListMultimap.<String, String>create(), data,
        new Backend.BackendCallback() {
          @Override
          public void onFailure(Call call, Exception exception) {
            // BackendPhoto may leave resized copies in the cache (FormTest looks for resized_
            // files); they are removed on both outcomes.
            backendPhoto.cleanCachedFiles();
            // A failed upload never sends the form, so no report goes out without its photo.
            onSent(false);
          }

          @Override
          public void onResponse(Call call, Response response, Object body) {
            backendPhoto.cleanCachedFiles();
            // body is the fileId that BackendPhoto parsed, e.g. {"success":true,"fileId":42} gives
            // "42"; it joins the fields before the form is sent.
            params.put("fileId", (String) body);
            sendForm(params);
          }
        });
  }

  private void sendForm(Multimap<String, String> params) {
    // Either outcome ends in onSent; a response here means BackendForm accepted the answer.
    new BackendForm(getContext()).call(getString(R.string.urlFormSend), "POST", params,
        new Backend.BackendCallback() {
          @Override
          public void onFailure(Call call, Exception exception) {
            onSent(false);
          }

          @Override
          public void onResponse(Call call, Response response, Object body) {
            onSent(true);
          }
        });
  }

  private void onSent(boolean success) {
    Log.v(TAG, "onSent, success: " + success);
    formSend.setEnabled(true);
    // Only success clears the fields, preview and photo; a failure keeps what the reader typed so
    // they can try again.
    if (success) {
      formName.setText("");
      formEmail.setText("");
      formMessage.setText("");
      formPreview.setImageDrawable(null);
      // A fresh FormPhoto has no selected path, so the next send goes without a photo.
      formPhoto = new FormPhoto(getContext());
    }
    Toast.makeText(getContext(), getString(success ? R.string.formSent : R.string.formFailed), Toast.LENGTH_LONG).show();
  }
}
