/*
 * Shows one producer's content collections as swipeable tabs, with an extra producer-info tab when
 * the producer has a description. onCreate accepts either intent extras or a deep link whose host
 * is "collection" and that carries id and type query parameters, which it rewrites into the same
 * extras. It then hides the tabs and pager and starts ProducerLoadTask. On success the loaded
 * SonProducts is kept in producerProducts, and bindProducerInfo fills the header, builds
 * CollectionPagerAdapter and reveals the tabs; on failure a retry strip reruns loadProducts. The
 * tab count and the initial tab both read producerProducts through hasProducerInfo, so the adapter
 * can only be built after a load succeeds.
 */
package net.melsafen.jhub.jstore.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.nfc.FormatException;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import net.melsafen.jhub.charkhune.R;
import net.melsafen.jhub.json.SonContentCollection;
import net.melsafen.jhub.json.SonProducer;
import net.melsafen.jhub.json.SonProducts;
import net.melsafen.jhub.json.SonSuccess;
import net.melsafen.jhub.jstore.fragment.BaseFragment;
import net.melsafen.jhub.jstore.fragment.CollectionFragment;
import net.melsafen.jhub.jstore.fragment.ProducerInfoFragment;
import net.melsafen.jhub.k.requests.LazyPictureDrawable;
import net.melsafen.jhub.k.requests.RoundedPicture;
import net.melsafen.jhub.service.JHubServiceClient;
import net.melsafen.jhub.util.DialogHelper;
import net.melsafen.jhub.util.ResultTask;
import net.melsafen.jhub.util.ViewUtils;
import net.melsafen.jhub.views.StoreThumbView;
import net.melsafen.jhub.views.Toaster;
import common.core.annotation.ScreenName;
import app.download.logging.LoggerFactory;

@ScreenName("Producer")
public class ProducerSlidingTabsActivity extends PagedActivity implements ReconnectListener {

    /**
     * Pages are the collections in list order, plus one producer-info page at the last index when
     * hasProducerInfo is true. With 3 collections and a description, pages 0 to 2 are collections
     * and page 3 is the info page.
     */
    class CollectionPagerAdapter extends FragmentStatePagerAdapter {

        private List<SonContentCollection> collections = new ArrayList<>();

        private SonProducer producer;

        CollectionPagerAdapter(List<SonContentCollection> collections, SonProducer producer, androidx.fragment.app.FragmentManager fm) {
            super(fm);
            this.collections = collections;
            this.producer = producer;
        }

        @Override
        public Fragment getItem(int i) {
            // This test must run before collections.get(i), because the info page index equals
            // collections.size() and would be out of range for the list.
            if (hasProducerInfo() && i == getCount() - 1)
                return ProducerInfoFragment.newInstance(i, producer);

            CollectionFragment fragment = CollectionFragment.newInstance(i, collections.get(i));
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (hasProducerInfo() && position == getCount() - 1)
                return getString(R.string.producer_info);

            // The collection-type icon is tinted with the selected tab text colour. ImageSpan
            // draws the drawable inside its bounds, so the bounds are set to the intrinsic size.
            Drawable drawable = getCollectionIcon(position);
            drawable.setColorFilter(androidx.core.content.ContextCompat.getColor(getBaseContext(), R.color.tab_bar_selected_color_txt),
                    PorterDuff.Mode.SRC_ATOP);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            // The span covers only index 0, so the first of the three leading spaces is drawn as
            // the icon and the other two separate it from the title.
            ImageSpan imageSpan = new ImageSpan(drawable, 0);
            SpannableString sb = new SpannableString("   " + collections.get(position).getTitle()); // space
            // added
            // before
            // text
            // for
            // image
            sb.setSpan(imageSpan, 0, 1, 17);

            return sb;
        }

        private Drawable getCollectionIcon(int position) {
            int icRes = ViewUtils.getContentTypeIcon(collections.get(position).getType());
            Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(getBaseContext(), icRes);
            return drawable;
        }

        @Override
        public int getCount() {
            // Before a load succeeds, hasProducerInfo is false, so the count is just the number of
            // collections.
            return collections.size() + (hasProducerInfo() ? 1 : 0);
        }
    }

    /**
     * Fetches the producer's products for producerId, collectionId and contentType. Loaded data is
     * stored and bound in onSuccess; onFailure handles error code 120 or shows the
     * retry strip with the result.
     */
    private class ProducerLoadTask extends ResultTask<Void, Void, SonProducts> {

        @Override
        protected SonProducts doInBackground(Void... params) {
            return JHubServiceClient.parsePublicKey().getProducts(producerId, collectionId, contentType);
        }

        @Override
        protected void showWarnings(List<String> warnings) {
        }

        @Override
        protected void onFailure(SonProducts results) {
            // Once the activity is finishing, no progress, dialog or retry strip is touched.
            if (isFinishing())
                return;
            setProgressVisible(false);

            // Error code 120 shows an invalid-collection dialog and closes the screen when it is
            // dismissed. Any other failure leaves the screen open with a retry strip built from
            // the result.
            if (results.getErrorCode() == 120) {
                DialogHelper.showMessageWithDismiss(ProducerSlidingTabsActivity.this,
                        getString(R.string.error), getString(R.string.invalid_collection),
                        new DialogInterface.OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                finish();
                            }
                        });

            } else {
                ProducerSlidingTabsActivity.this.showLoadResult(results);
                setProgressVisible(false);
            }
        }

        @Override
        protected void onSuccess(SonProducts producerProducts) {
            if (isFinishing())
                return;
            setProgressVisible(false);
            // The field is set before onProducerLoaded because bindProducerInfo, hasProducerInfo
            // and findSelectedPosition all read it.
            ProducerSlidingTabsActivity.this.producerProducts = producerProducts;
            ProducerSlidingTabsActivity.this.onProducerLoaded();
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }
    }

    /**
     * Created in onCreate before super.onCreate; it applies the theme and binds the header
     * buttons.
     */
    public ActivityThemeHelper stateHelper;

    private TextView contentTitleView;

    /**
     * Stays null until the first successful load. refresh and hasProducerInfo treat null as "not
     * loaded yet".
     */
    private SonProducts producerProducts;

    /**
     * Stays null when the intent has no PARAM_PRODUCER_ID extra, and is passed to getProducts as
     * it is.
     */
    private Long producerId;

    /**
     * Comes from the extra or the deep-link id. findSelectedPosition uses it to open the matching
     * collection tab.
     */
    private Long collectionId;

    private String contentType;

    /**
     * Registered in onPostResume and unregistered in onPause, so it reports only while the screen
     * is resumed.
     */
    private ConnectivityWatcher lifecycleHelper;

    protected PlayerDecorator busRegistrar;

    /**
     * Holds the latest load. loadProducts replaces it after cancelling the previous one, and
     * cancelLoading and onDestroy cancel it.
     */
    private ProducerLoadTask loadTask;


    public ProducerSlidingTabsActivity() {
        LoggerFactory.getInstance().getLogger("ProducerSlidingTabsActivity");
    }


    /**
     * onCreate returns early on bad input, so super.onCreate is called here first, as the
     * framework requires, before the toast and finish.
     */
    private void showInvalidParamsAndFinish(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toaster.makeText(this, getString(R.string.invalid_parameters), 0).show();
        finish();
    }


    /**
     * Any running task is cancelled before a new one starts, so at most one load is held at a
     * time.
     */
    private void loadProducts() {
        setRetryStripState(false, null);
        setProgressVisible(true);
        if (loadTask != null)
            loadTask.cancel(true);
        loadTask = new ProducerLoadTask();
        loadTask.execute();
    }


    /**
     * The first collection whose id equals collectionId wins. Otherwise the last page is chosen:
     * with 3 collections and an info page, max(0, 3 - 1 + 1) = 3, which is the info tab. With no
     * collections and no info page, max(0, -1) = 0.
     */
    private int findSelectedPosition() {
        if (collectionId != null)
            for (int i = 0; i < producerProducts.getContentCollections().size(); i++)
                if (producerProducts.getContentCollections().get(i).getId().equals(collectionId))
                    return i;

        return Math.max(0, producerProducts.getContentCollections().size() - 1 + (hasProducerInfo() ? 1 : 0));

    }


    /**
     * The info tab appears only when the description or the short description has text left after
     * trimming, so whitespace-only values count as absent.
     */
    private boolean hasProducerInfo() {
        return producerProducts != null && ((producerProducts.getProducer().getDescription() != null && !TextUtils
                .isEmpty(producerProducts.getProducer().getDescription().trim())) || (producerProducts.getProducer()
                .getShortDesc() != null && !TextUtils.isEmpty(producerProducts.getProducer().getShortDesc().trim())));
    }

    /**
     * The retry strip shows the failure result, and tapping it hides the strip and starts a new
     * load.
     */
    public void showLoadResult(SonSuccess sonSuccess) {
        setRetryStripState(true, sonSuccess);
        findViewById(R.id.linRetryStrip).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setRetryStripState(false, null);
                loadProducts();
            }
        });
    }


    protected void setRetryStripState(boolean visible, SonSuccess sonSuccess) {
        ViewUtils.showRetryStrip(this, findViewById(R.id.linRetryStrip), visible, sonSuccess);
    }


    public void setProgressVisible(boolean visible) {
        findViewById(R.id.main_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }


    /**
     * When nothing has loaded yet, the whole load is redone. Otherwise the existing tabs stay and
     * their fragments are asked to reload.
     */
    @Override
    public void refresh() {
        setRetryStripState(false, null);
        if (producerProducts == null)
            loadProducts();
        else
            BaseFragment.reloadAll(getSupportFragmentManager());
    }


    @Override
    protected ViewPager getPager() {
        return (ViewPager) findViewById(R.id.viewpager);
    }


    public void onProducerLoaded() {
        bindProducerInfo();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A link whose host is not "collection" leaves id and type null and is rejected below.
        // Without a link, the extras from the caller are used unchanged.
        Uri data = ViewUtils.normalizeUri(getIntent().getData());

        if (data != null) {
            String id = null;
            String type = null;
            if (data.getHost().equals("collection")) {
                id = data.getQueryParameter("id");
                type = data.getQueryParameter("type");
            }
            if (id == null || type == null) {
                showInvalidParamsAndFinish(savedInstanceState);
                return;
            }

            // The type is upper-cased before it is checked and stored. A non-numeric id makes
            // Long.valueOf throw, and that is caught and rejected the same way as an invalid type.
            try {
                if (!ViewUtils.isValidContentType(type.toUpperCase()))
                    throw new FormatException();

                getIntent().putExtra("PARAM_CONTENT_TYPE", type.toUpperCase());
                getIntent().putExtra("PARAM_COLLECTION_ID", Long.valueOf(id));
            } catch (Exception e) {
                showInvalidParamsAndFinish(savedInstanceState);
                return;
            }

        }

        // The theme is applied before super.onCreate and before initViews inflates the layout.
        this.stateHelper = new ActivityThemeHelper(this);
        resetState();
        super.onCreate(savedInstanceState);

        lifecycleHelper = new ConnectivityWatcher(this);

        // getLongExtra's default is never used, because each read is guarded by hasExtra.
        if (getIntent().hasExtra("PARAM_PRODUCER_ID"))
            producerId = getIntent().getLongExtra("PARAM_PRODUCER_ID", 0L);

        if (getIntent().hasExtra("PARAM_COLLECTION_ID")) {
            collectionId = getIntent().getLongExtra("PARAM_COLLECTION_ID", 0L);
            contentType = getIntent().getStringExtra("PARAM_CONTENT_TYPE");
        }

        // initViews inflates the layout, and every findViewById call below depends on it.
        initViews();
        this.busRegistrar = new PlayerDecorator(this);

        // The content, tabs and pager stay hidden until bindProducerInfo reveals them after a
        // successful load.
        cancelLoading();
        findViewById(R.id.content_bg_out_of_scroller).setVisibility(View.GONE);
        findViewById(R.id.sliding_tabs).setVisibility(View.GONE);
        findViewById(R.id.viewpager).setVisibility(View.GONE);

        loadProducts();

    }

       @Override
    protected void onDestroy() {
        super.onDestroy();
        // The in-flight load is cancelled so its callbacks do not run against a destroyed screen.
        busRegistrar = null;
        if (loadTask != null)
            loadTask.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registrations in onPostResume.
        this.lifecycleHelper.unregister(this);
        busRegistrar.unregisterReceivers();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.lifecycleHelper.register(this);
        busRegistrar.registerReceivers();
    }


    public void showBackButton() {
        findViewById(R.id.btnBack).setVisibility(View.VISIBLE);
        stateHelper.bindHeaderButtons();
    }

    protected void initViews() {
        setContentView(R.layout.producer_slidingtabs_activity);
        ((TextView) findViewById(R.id.textTitle)).setText(getString(R.string.from_publisher));
        contentTitleView = (TextView) findViewById(R.id.contentTitle);
        showBackButton();
    }
   

    public void cancelLoading() {
        setProgressVisible(false);
        if (loadTask != null)
            loadTask.cancel(true);
    }


    /**
     * Needs producerProducts to be set, because every header value and the adapter come from it.
     */
    public void bindProducerInfo() {

        StoreThumbView thumbView = (StoreThumbView) findViewById(R.id.imgThumb);
        // A producer whose type is "real", in any letter case, gets the account icon; any other
        // type gets the business icon. The icon is tinted gray and used as the background behind
        // the picture.
        thumbView.setBackgroundDrawable(ViewUtils.tintedDrawable(producerProducts.getProducer().getType().equalsIgnoreCase("real")
                ? R.drawable.ic_account_circle_black : R.drawable.ic_business_black, (R.color.gray_400)));

        // The drawable the view already holds is reused, and a RoundedPicture is created only when
        // there is none.
        LazyPictureDrawable drawable = thumbView.getLazyPicture();
        if (drawable == null)
            drawable = new RoundedPicture();
        drawable.loadById(producerProducts.getProducer().getId());
        thumbView.setImageDrawable(drawable);

        final TextView websiteView = (TextView) findViewById(R.id.textWebSite);
        String site = producerProducts.getProducer().getSite();
        if (site != null && site.length() > 0) {
            websiteView
                    .setText(site.toLowerCase().startsWith("http://") || site.toLowerCase().startsWith("https://") ? site
                            : ("http://" + site));
            websiteView.setVisibility(View.VISIBLE);
            websiteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The click reads the displayed text, so it opens the address with the prefix
                    // added. A failure to start the browser is caught and printed.
                    String siteAddress = websiteView.getText().toString();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(siteAddress));
                    try {
                        startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        } else
            websiteView.setVisibility(View.GONE);

        findViewById(R.id.content_bg_out_of_scroller).setVisibility(View.VISIBLE);

        contentTitleView.setText(producerProducts.getProducer().getTitle());

        ViewPager pager = getPager();
        pager.setAdapter(new CollectionPagerAdapter(producerProducts.getContentCollections(), producerProducts
                .getProducer(), getSupportFragmentManager()));
        pager.setCurrentItem(findSelectedPosition());
        // Keeps up to 10 pages alive off screen: 4 pages give a limit of 4, and 15 pages give a
        // limit of 10.
        pager.setOffscreenPageLimit(Math.min(getPager().getAdapter().getCount(), 10));

        pager.addOnPageChangeListener(pageListener);

        // Selecting a page reloads the fragment at that position.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                BaseFragment.reloadAt(getSupportFragmentManager(), position);
            }


            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }


            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });


        // The tab titles come from the adapter's getPageTitle, so the tabs must be set up after
        // the adapter is attached.
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(pager);
        ViewUtils.styleTabs(tabLayout);

        findViewById(R.id.sliding_tabs).setVisibility(View.VISIBLE);
        findViewById(R.id.viewpager).setVisibility(View.VISIBLE);
    }

    public void resetState() {
        stateHelper.applyTheme();
    }

}
