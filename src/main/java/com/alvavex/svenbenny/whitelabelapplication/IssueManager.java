package com.alvavex.svenbenny.whitelabelapplication;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvavex.fulfillmentkit.BackendService;
import com.alvavex.fulfillmentkit.model.Folder;
import com.alvavex.fulfillmentkit.model.Issue;
import com.alvavex.fulfillmentkit.model.Library;
import com.alvavex.svenbenny.mibkit.utils.LogUtils;
import com.alvavex.svenbenny.mibkit.utils.LoginPreferences;
import com.alvavex.svenbenny.serviceplus.FulfillmentService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import rx.Observable;

/**
 * Loads the publisher's library and issues from the fulfillment service and keeps the products
 * and folders that the main screen shows.
 */
public class IssueManager {

    public static final String LOG_TAG = "IssueManager";
    /** How many issue ids go into one issues request. */
    static final int BATCH_SIZE = 20;

    private static IssueManager instance;

    public FulfillmentService.FulfillmentBinder mFulfillmentBinder;
    public boolean isFulfillmentServiceBound;
    public Context mContext;
    public Activity mActivity;
    public TextView mTextView;
    public AbsListView mListView;
    public RequestFolderListener mRequestFolderListener = new RequestFolderListener(this);
    public boolean isInitialized;
    public List<Folder> foldersData;
    public final ArrayAdapter<Object> folderList;
    public final ProductList productList = new ProductList();

    /**
     * @param textView the empty-list message
     * @param listView the list that shows folderList
     */
    public IssueManager(Activity activity, TextView textView, AbsListView listView) {
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mTextView = textView;
        mListView = listView;
        folderList = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        listView.setAdapter(folderList);
        instance = this;
    }

    public static IssueManager getInstance() {
        return instance;
    }

    /**
     * Runs once the app config has arrived: saves the OAuth details, starts the sign-in when OAuth
     * is enabled and loads the library for the saved role.
     */
    public void init() {
        isInitialized = true;
        ManageOAuth manageOAuth = ManageOAuth.Companion.getInstance(mContext);
        manageOAuth.saveOAuthDetails();
        if (mContext.getResources().getBoolean(R.bool.app_enable_oauth) && mActivity != null) {
            manageOAuth.initializeFingerPrintAuth(mActivity);
            manageOAuth.checkOAuth(mActivity);
        }
        String role = manageOAuth.oAuthUserRole();
        mFulfillmentBinder.getService().setUserRole(role);
        updateProductListWithRole(role);
    }

    /**
     * Loads the library and its issues again, for the role when there is one. The downloaded
     * issues stay in the list.
     */
    public void updateProductListWithRole(String role) {
        productList.addAll(getLocalProducts());
        new Thread(new IssueLoadTask(this, role)).start();
    }

    /**
     * The downloaded issues, one folder each under my_issues named by the issue id.
     */
    public List<ProductInfo> getLocalProducts() {
        List<ProductInfo> products = new ArrayList<>();
        File[] folders = getIssuesDir().listFiles();
        if (folders != null) {
            for (File folder : folders) {
                if (folder.isDirectory() && folder.getName().matches("\\d+")) {
                    ProductInfo productInfo = new ProductInfo(mContext);
                    productInfo.setId(Long.parseLong(folder.getName()));
                    productInfo.setType(-1);
                    productInfo.setName(folder.getName());
                    fixDownloadState(productInfo);
                    products.add(productInfo);
                }
            }
        }
        Collections.sort(products, ProductListComparator.INSTANCE);
        return products;
    }

    File getIssuesDir() {
        return new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "my_issues");
    }

    /**
     * An issue counts as downloaded when its folder holds the unpacked index.html.
     */
    public void fixDownloadState(ProductInfo productInfo) {
        productInfo.setDownloaded(new File(getIssueDir(productInfo), "index.html").exists());
    }

    public File getIssueDir(ProductInfo productInfo) {
        return new File(getIssuesDir(), String.valueOf(productInfo.getId()));
    }

    /**
     * Deleted issues stay in the list, disabled, so that they don't show.
     */
    public void disableIssues(ProductInfo productInfo) {
        productInfo.setDisabled(true);
        productList.put(productInfo);
    }

    /**
     * Removes the issue's downloaded folder; the list shows it as not downloaded.
     */
    public void deleteIssue(ProductInfo productInfo) {
        deleteRecursively(getIssueDir(productInfo));
        productInfo.setDownloaded(false);
        for (ProductInfo listed : productList) {
            if (listed.getId() == productInfo.getId()) {
                listed.setDownloaded(false);
            }
        }
        folderList.notifyDataSetChanged();
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * The list shows when it has something, the empty-list message otherwise.
     */
    public void setEmptyListMessageVisibility(boolean visible) {
        if (mListView != null) {
            mListView.setVisibility(visible ? View.GONE : View.VISIBLE);
        }
    }

    public void clearProducts() {
        productList.clear();
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    folderList.clear();
                    folderList.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * What the list shows: each folder followed by those of its issues that are shown.
     */
    public List<Object> folderAllData(ProductList products, List<Folder> folders) {
        List<Object> data = new ArrayList<>();
        if (folders == null) {
            return data;
        }
        List<ProductInfo> shown = products.getData();
        for (Folder folder : folders) {
            data.add(folder);
            for (ProductInfo productInfo : shown) {
                if (folder.getIssue_ids() != null && folder.getIssue_ids().contains(productInfo.getId())) {
                    data.add(productInfo);
                }
            }
        }
        return data;
    }

    /**
     * Fetches the library, keeps it in the service and processes its issues in batches.
     */
    public static class IssueLoadTask implements Runnable {

        final IssueManager manager;
        private final String role;

        IssueLoadTask(IssueManager manager, String role) {
            this.manager = manager;
            this.role = role;
        }

        @Override
        public void run() {
            if (!manager.isFulfillmentServiceBound) {
                return;
            }
            FulfillmentService service = manager.mFulfillmentBinder.getService();
            BackendService backend = service.backendService;
            try {
                Library library = (role != null && service.mOAuthEnabled
                        ? backend.getLibraryRoleCall(role)
                        : backend.getLibraryCall(new LoginPreferences(manager.mContext).getSessionToken())).execute().body();
                service.mLibrary = library;
                if (library == null || library.getIssue_ids() == null) {
                    return;
                }
                List<String> batches = new ArrayList<>();
                List<Long> ids = library.getIssue_ids();
                for (int i = 0; i < ids.size(); i += BATCH_SIZE) {
                    StringBuilder batch = new StringBuilder();
                    for (Long id : ids.subList(i, Math.min(i + BATCH_SIZE, ids.size()))) {
                        batch.append(batch.length() == 0 ? "" : ",").append(id);
                    }
                    batches.add(batch.toString());
                }
                for (String batch : batches) {
                    Collection<Issue> issues = backend.getIssues(batch).toBlocking().single();
                    new IssueBatchRunnable(this, new ArrayList<>(issues)).run();
                }
                if (batches.isEmpty()) {
                    // An empty library still shows the empty-list message and its folders.
                    new IssueBatchRunnable(this, new ArrayList<Issue>()).run();
                }
            } catch (Exception e) {
                LogUtils.w(LOG_TAG, "Library could not be loaded: " + e);
            }
        }
    }

    /**
     * The products by id; data is the filtered, sorted part that shows.
     */
    public static class ProductList implements Iterable<ProductInfo> {

        private final LinkedHashMap<Long, ProductInfo> products = new LinkedHashMap<>();
        private List<ProductInfo> data = new ArrayList<>();

        public synchronized void put(ProductInfo productInfo) {
            products.put(productInfo.getId(), productInfo);
        }

        public synchronized void addAll(Collection<ProductInfo> productInfos) {
            for (ProductInfo productInfo : productInfos) {
                put(productInfo);
            }
        }

        public synchronized void clear() {
            products.clear();
            data = new ArrayList<>();
        }

        /**
         * Keeps what is displayed in the grid and not disabled, sorted for display.
         */
        public synchronized void updateFilter() {
            List<ProductInfo> filtered = new ArrayList<>();
            for (ProductInfo productInfo : products.values()) {
                if (productInfo.isDisplayInIssuesGridView() && !productInfo.isDisabled()) {
                    filtered.add(productInfo);
                }
            }
            Collections.sort(filtered, new ProductInfoComparator());
            data = filtered;
        }

        public synchronized List<ProductInfo> getData() {
            return data;
        }

        @Override
        public synchronized Iterator<ProductInfo> iterator() {
            return new ArrayList<>(products.values()).iterator();
        }
    }
}
