/*
 * Shows a pushed cloud message and carries out its action. onCreate reads the message from the
 * intent, marks the matching stored message as read, and records a "click" event when reporting is
 * enabled. A message with no visible text runs handleAction at once without showing anything.
 * Otherwise bindMessageView lays the screen out by the message's action, and the OK button runs
 * handleAction. handleAction records a "view" event for some actions, opens the message URL if
 * there is one, and finishes.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonGcmData;
import net.melsafen.jhub.jstore.model.CloudMessageData;
import net.melsafen.jhub.jstore.service.AppService;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.tracking.EventTracker;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;

public class PushedViewActivity extends TaskRootActivity implements View.OnClickListener {

    private Button okButton;

    private SonGcmData message;


    /**
     * View lookups go through the given view, but the three visibility helpers search the whole
     * activity.
     */
    private void bindMessageView(SonGcmData message, View view) {
        final TextView titleView = (TextView) view.findViewById(R.id.thumbTitle);
        final TextView urlView = (TextView) view.findViewById(R.id.textUrl);
        final TextView commentView = (TextView) view.findViewById(R.id.textComment);
        StoreThumbView thumbView = (StoreThumbView) view.findViewById(R.id.imgThumb);
        StoreThumbView bannerView = (StoreThumbView) view.findViewById(R.id.banner);

        final View thumbLinear = view.findViewById(R.id.linImgThumb);
        final View bannerLinear = view.findViewById(R.id.bannerLinear);

        if (message.getPictureUrl() != null) {
            Uri uri = Uri.parse(message.getPictureUrl());
            if (uri != null) {
                // Expects at least four path segments, with "asset" third. For example, the path
                // /a/b/asset/42 loads id 42. A shorter path or a non-numeric id hides the banner.
                String type = uri.getPathSegments().size() > 3 ? uri.getPathSegments().get(2) : "";
                if (type.equals("asset")) {
                    String id = uri.getPathSegments().get(3);
                    try {
                        long assetId = Long.parseLong(id);
                        bannerLinear.setVisibility(View.VISIBLE);
                        LazyPictureDrawable drawable = bannerView.getLazyPicture();
                        if (drawable == null)
                            drawable = new RoundedPicture();
                        drawable.loadByIdAndType(assetId, 4);
                        bannerView.setImageDrawable(drawable);
                    } catch (NumberFormatException e) {
                        bannerLinear.setVisibility(View.GONE);
                    }
                }  else
                    bannerLinear.setVisibility(View.GONE);
            } else {
                bannerLinear.setVisibility(View.GONE);
            }
        } else {
            bannerLinear.setVisibility(View.GONE);
        }

        // Each action shows or hides the top, bottom and message-line sections in its own way.
        switch (message.getAction()) {
            // Unknown actions hide the top and the divider line, and show the bottom only when
            // there is text.
            default:
                setTopVisible(false);
                setMessageLineVisible(false);
                if (message.getText() != null) {
                    setBottomVisible(true);
                    commentView.setText(message.getText());
                } else
                    setBottomVisible(false);
                break;

            // SURF shows the URL in place of a thumbnail and leaves the top section's visibility
            // unchanged.
            case "SURF":
                thumbLinear.setVisibility(View.GONE);
                urlView.setVisibility(View.VISIBLE);
                urlView.setText(message.getUrl());
                titleView.setText(R.string.url_dotted);

                if (message.getText() != null) {
                    setBottomVisible(true);
                    setMessageLineVisible(true);
                    commentView.setText(message.getText());
                } else {
                    setBottomVisible(false);
                    setMessageLineVisible(false);
                }
                break;

            // PROP shows the product title and its thumbnail, which is loaded by uuid, content
            // type and version code.
            case "PROP":
                setTopVisible(true);

                urlView.setVisibility(View.GONE);
                thumbLinear.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(message.getProduct());
                if (message.getText() != null) {
                    setBottomVisible(true);
                    setMessageLineVisible(true);
                    commentView.setText(message.getText());
                } else {
                    setBottomVisible(false);
                    setMessageLineVisible(false);
                }

                ViewUtils.setThumbType(thumbView, message.getContentType());
                LazyPictureDrawable drawable = thumbView.getLazyPicture();

                if (drawable == null)
                    drawable = new RoundedPicture();
                drawable.loadWithName(message.getUuid(), message.getContentType(), message.getVersionCode());
                thumbView.setImageAndBackground(drawable, R.drawable.bg_content);
                break;

            // MESG always shows the text section and relabels the OK button as Close.
            case "MESG":
                setBottomVisible(true);
                setTopVisible(false);
                setMessageLineVisible(false);
                commentView.setText(message.getText());
                okButton.setText(R.string.close);
                break;
        }
    }


    private void setBottomVisible(boolean visible) {
        findViewById(R.id.linBottom).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private void setMessageLineVisible(boolean visible) {
        findViewById(R.id.lineMessage).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    private void setTopVisible(boolean visible) {
        findViewById(R.id.linTop).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * A "view" event is sent only for CATG, COLL, PROP, SRCH and SURF, and only when the report
     * flag is true; a null flag counts as false.
     */
    private void handleAction() {
        switch (message.getAction()) {
            case "CATG":
                if (message.getReport() != null && message.getReport())
                    EventTracker.trackPush(this, message, "view");

                break;

            case "COLL":
                if (message.getReport() != null && message.getReport())
                    EventTracker.trackPush(this, message, "view");

                break;

            case "PROP":
                if (message.getReport() != null && message.getReport())
                    EventTracker.trackPush(this, message, "view");

                break;

            case "SRCH":
                if (message.getReport() != null && message.getReport())
                    EventTracker.trackPush(this, message, "view");

                break;

            case "SURF":
                if (message.getReport() != null && message.getReport())
                    EventTracker.trackPush(this, message, "view");

                break;
        }

        // Any action with a URL opens it. A missing handler is caught, and the screen finishes
        // either way.
        if (message.getUrl() != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(message.getUrl()));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
        finish();
    }


    @Override
    public void onClick(View view) {
        if (view.equals(okButton))
        {
            handleAction();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setTheme(R.style.global);
        ActivityThemeHelper.applyTranslucentStatus(this);
        super.onCreate(savedInstanceState);

        message = (SonGcmData) getIntent().getSerializableExtra("PARAM_MESSAGE");

        // The stored copy is found by id and saved back as read, and nothing is done when no copy
        // is stored.
        CloudMessageData cloudMessage = AppService.getInstance().getCloudMessage(message.getId());
        if (cloudMessage != null) {
            cloudMessage.setRead(true);
            AppService.getInstance().updateCloudMessage(cloudMessage);
        }

        // The "click" event is recorded on every opening, before the screen decides whether to
        // show anything.
        if (message.getReport() != null && message.getReport())
            EventTracker.trackPush(this, message, "click");

        // Empty or whitespace-only text skips the layout entirely, so okButton is never set on
        // this path.
        if (message.getText() == null || message.getText().trim().length() == 0) {
            handleAction();
            finish();
        } else {
            setContentView(R.layout.pushed_view_activity);

            findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
            findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ((TextView) findViewById(R.id.textTitle))
                    .setText(message.getNotificationTitle() != null && message.getNotificationTitle().length() > 0
                            ? message.getNotificationTitle() : getString(R.string.message));

            okButton = (Button) findViewById(R.id.btnOk);
            okButton.setOnClickListener(this);

            // The layout is built before binding, because bindMessageView relabels okButton in the
            // MESG case.
            bindMessageView(message, findViewById(R.id.linSonitem));
        }
    }


}
