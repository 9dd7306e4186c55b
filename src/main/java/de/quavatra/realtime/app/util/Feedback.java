/*
 * Opens an email chooser prefilled with the recipient from the configuration. The subject contains
 * the app's label; the body holds the app version, Android release and device model. prepare
 * gathers these three parts in order and hands them to composeEmail, which starts the chooser
 * through the stored context.
 */
package de.quavatra.realtime.app.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import de.quavatra.realtime.app.R;
import de.quavatra.realtime.app.util.configuration.Configuration;

public class Feedback {
  private static final String TAG = Feedback.class.getName();

  private final Context context;

  public Feedback(Context context) {
    this.context = context;
  }

  public void prepare() {
    if (Log.D) Log.d(TAG, "prepare()");

    String recipient = Configuration.getConfiguration().getFeedback().getEmailAddress();
    String subject = getSubject();
    String body = getBody();
    composeEmail(recipient, subject, body);
  }

  private void composeEmail(String recipient, String subject, String body) {
    if (Log.D) Log.d(TAG, "composeEmail()");

    // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle mailto links.
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + recipient));
    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
    intent.putExtra(Intent.EXTRA_TEXT, body);
    context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.email_chooser_title)));
  }

  private String getSubject() {
    if (Log.D) Log.d(TAG, "getSubject()");

    // Stays "App" if the package lookup fails, so the subject can still be built.
    String name = "App";
    try {
      ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getApplicationInfo().packageName, 0);
      name = (String) context.getPackageManager().getApplicationLabel(applicationInfo);
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // The app name fills the only placeholder of the subject resource.
    return context.getResources().getString(R.string.feedback_default_email_subject, name);
  }

  private String getBody() {
    if (Log.D) Log.d(TAG, "getBody()");

    // Stays empty if the package cannot be found, and the body is still produced.
    String versionName = "";
    try {
      versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // The body resource receives three arguments in this order: version name, Android release and
    // device model.
    return context.getResources().getString(R.string.feedback_default_email_body, versionName, Build.VERSION.RELEASE, Build.MODEL);
  }
}
