/*
 * Shows a bottom sheet that sells a monthly and a yearly subscription and lets the user restore a
 * purchase. onCreateView creates a BillingManager and loads product details, connecting first when
 * needed. The product callback stores prices, labels both buttons, marks an active plan's button
 * as taken and fills the promo line. A click on a plan either starts a new purchase or, when the
 * other plan is active, asks for confirmation and runs the change through ConfirmChangeListener,
 * OfferCodeListener and purchaseWithCode. Results end in an error dialog whose retry runs
 * VerifyClickListener, or in showActivatedDialog, which relabels the buttons from the stored
 * purchase record.
 */
package app.capture.home;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;

import com.android.billingclient.api.ProductDetails;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.callelin.quanolin.AppDelegate;
import in.callelin.quanolin.R;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.quanolin.BillingManager;
import app.quanolin.DialogUtils;

public class ShopSheet extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Package-private so that ConfirmChangeListener and VerifyClickListener can reach it. It is
     * null until onCreateView creates it, and onDestroy ends its connection.
     */
    BillingManager billingManager;

    /**
     * Raw list of ProductDetails, which the product callback replaces with the list it receives.
     */
    private List products = new ArrayList();
    /**
     * Currency code of the monthly plan's price, used in the promo line; it stays null until the
     * product callback sets it.
     */
    private String currencyCode;
    /**
     * Formatted prices from the product callback. restorePurchases and showActivatedDialog reuse
     * them when they put a button back to its purchase label.
     */
    private String monthPriceLabel;
    private String yearPriceLabel;
    /**
     * Prices in currency units, derived from the micros amounts. Both stay 0 until the product
     * callback sets them.
     */
    private float monthPriceAmount;
    private float yearPriceAmount;
    /**
     * These views are found in onCreateView, and onClick compares the clicked view's ID with their
     * IDs.
     */
    private Button monthButton;
    private Button yearButton;
    private Button restoreButton;
    private TextView promoText;

    // Shows the yearly plan's price per month and its saving over twelve monthly payments.
    private void updatePromoText() {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        // The yearly price spread over twelve months, always with two decimals in the default
        // locale: a yearly price of 96.00 gives 8.00.
        String monthPriceByYear = nf.format(this.yearPriceAmount / 12.0f);
        float annualTotal = this.monthPriceAmount * 12.0f;
        // The yearly plan's saving against twelve monthly payments, truncated to a whole percent.
        // Monthly 10.00 and yearly 96.00 give annualTotal 120 and (120 - 96) / 120 = 0.2, so 20; a
        // saving of 19.9 would show as 19.
        int discountPercent = (int) (100.0f * ((annualTotal - this.yearPriceAmount) / annualTotal));
        this.promoText.setText(getString(R.string.yearly_sub_at) + " " + this.currencyCode + " " + monthPriceByYear + "/" + getString(R.string.month) + ". " + discountPercent + "% " + getString(R.string.discount));
    }

    /**
     * Fills prices and button labels from the product list that BillingManager hands to the
     * callback, or shows a toast when that list is null.
     */
    private void loadProducts() {
        this.billingManager.loadProducts(productDetails -> {
            // The callback can arrive later, so it returns without touching any view when getActivity() is
            // null.
            if (getActivity() == null) {
                return;
            }
            if (productDetails != null) {
                // The old list is emptied before the field is pointed at the list object the
                // callback received.
                this.products.clear();
                this.products = productDetails;

                for (final ProductDetails product : (List<ProductDetails>) this.products) {
                    // Products are matched to plans by comparing the product ID with each plan's
                    // SKU; any other product is ignored.
                    if (product.getProductId().equals(BillingManager.SubscriptionPlan.MONTH.getSku())) {
                        final List<ProductDetails.SubscriptionOfferDetails> list = product.getSubscriptionOfferDetails();
                        // A null offer list returns from the whole callback, so any products after
                        // it and updatePromoText are skipped.
                        if (list == null) {
                            return;
                        }
                        // The price comes from the first offer's first pricing phase.
                        ProductDetails.PricingPhase priceInfo = list.get(0).getPricingPhases().getPricingPhaseList().get(0);
                        this.currencyCode = priceInfo.getPriceCurrencyCode();
                        this.monthPriceLabel = priceInfo.getFormattedPrice();
                        long micros = priceInfo.getPriceAmountMicros();
                        // Micros are millionths of the currency unit, so 4,990,000 micros give
                        // 4.99.
                        this.monthPriceAmount = micros / 1000000.0f;
                        // The plan counts as active when it is purchased, its expiry time in
                        // milliseconds is still after the current time and its product ID equals
                        // the monthly SKU. Only then is the button disabled, grayed and labelled
                        // with the expiry date.
                        if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis() && AppDelegate.getPurchase().getProductId().equals(BillingManager.SubscriptionPlan.MONTH.getSku())) {
                            Date date = new Date(AppDelegate.getPurchase().getExpiryTime());
                            // The expiry date is shown as day-month-year separated by dashes.
                            String expiryDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
                            this.monthButton.setEnabled(false);
                            this.monthButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_gray2));
                            this.monthButton.setTextColor(getResources().getColor(R.color.textColor));
                            this.monthButton.setText(getString(R.string.sub_active) + " " + expiryDate);
                        } else {
                            // Otherwise the button shows the formatted price per month, and its
                            // enabled state is not changed here.
                            this.monthButton.setText(this.monthPriceLabel + " / " + getString(R.string.month));
                        }
                    } else if (product.getProductId().equals(BillingManager.SubscriptionPlan.YEAR.getSku())) {
                        final List<ProductDetails.SubscriptionOfferDetails> list = product.getSubscriptionOfferDetails();
                        if (list == null) {
                            return;
                        }
                        // These are the same steps as for the monthly product, but for the yearly
                        // SKU. No currency code is read here, so the promo line uses the monthly
                        // one.
                        ProductDetails.PricingPhase yearPriceInfo = list.get(0).getPricingPhases().getPricingPhaseList().get(0);
                        this.yearPriceLabel = yearPriceInfo.getFormattedPrice();
                        long micros = yearPriceInfo.getPriceAmountMicros();
                        this.yearPriceAmount = micros / 1000000.0f;
                        if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis() && AppDelegate.getPurchase().getProductId().equals(BillingManager.SubscriptionPlan.YEAR.getSku())) {
                            Date date = new Date(AppDelegate.getPurchase().getExpiryTime());
                            String expiryDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
                            this.yearButton.setEnabled(false);
                            this.yearButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_gray2));
                            this.yearButton.setTextColor(getResources().getColor(R.color.textColor));
                            this.yearButton.setText(getString(R.string.sub_active) + " " + expiryDate);
                        } else {
                            this.yearButton.setText(this.yearPriceLabel + " / " + getString(R.string.year));
                        }
                    }
                }

                // This runs once after the loop. If a plan's product was absent from the list,
                // that plan's amount keeps its earlier value.
                this.updatePromoText();
            } else {
                // A null list means no product details arrived, so only a toast is shown and the
                // buttons keep their layout text.
                Toast.makeText(getActivity(), getString(R.string.unable_to_fetch_product), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * On a ready connection products load at once; otherwise the method connects first and loads
     * on success.
     */
    private void loadProductsWhenReady() {
        if (this.billingManager.isReady()) {
            this.loadProducts();
        } else {
            this.billingManager.startConnection(success -> {
                if (success) {
                    this.loadProducts();
                } else if (getActivity() != null) {
                    Toast.makeText(getActivity(), getString(R.string.unable_to_fetch_product), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Asks BillingManager for the premium status so an earlier purchase can be restored, after two
     * local guards.
     */
    private void restorePurchases() {
        // An active subscription of either plan needs no restore, so a toast tells the user and no
        // query is sent.
        if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis()) {
            Toast.makeText(getActivity(), getString(R.string.nothing_to_restore), Toast.LENGTH_LONG).show();
            return;
        }
        // Unlike loadProductsWhenReady, this does not try to connect; it reports the request as
        // not possible.
        if (!this.billingManager.isReady()) {
            Toast.makeText(getActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
            return;
        }
        if (getActivity() == null) {
            return;
        }

        final Dialog progressDialog = DialogUtils.getInstance().createLoadingDialog(getActivity(), getString(R.string.processing));
        progressDialog.show();
        // Both callbacks close the progress dialog before their activity check, so the dialog does
        // not stay open.
        this.billingManager.queryPremiumStatus(new BillingManager.BillingStateListener() {
            @Override
            public void onStateChanged(BillingManager.PurchaseState purchaseState) {
                progressDialog.dismiss();
                // The sheet may have closed while the request ran.
                if (getActivity() == null) {
                    return;
                }
                // NOT_PURCHASED puts both buttons back to their purchase style and price labels,
                // undoing any active-plan marking, and then says nothing was restored. Every other
                // state shows the generic failure toast.
                if (purchaseState == BillingManager.PurchaseState.NOT_PURCHASED) {
                    yearButton.setEnabled(true);
                    yearButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_divider));
                    yearButton.setTextColor(Color.WHITE);
                    yearButton.setText(yearPriceLabel + " / " + getString(R.string.year));

                    monthButton.setEnabled(true);
                    monthButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_divider));
                    monthButton.setTextColor(Color.WHITE);
                    monthButton.setText(monthPriceLabel + " / " + getString(R.string.month));

                    Toast.makeText(getActivity(), getString(R.string.nothing_to_restore), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onTokenReceived(String productId) {
                progressDialog.dismiss();
                // A found purchase is reported through the same activation dialog as a new
                // purchase.
                showActivatedDialog();
            }
        });
    }

    /**
     * Both purchase flows and PurchaseResultListener use this dialog, and back or outside taps
     * cannot cancel it. The positive button gets a VerifyClickListener holding the same three
     * texts, so a failed check can reopen this dialog; Cancel only closes it.
     */
    final void showErrorDialog(String title, String message, String buttonLabel) {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(buttonLabel, new VerifyClickListener(this, title, message, buttonLabel));
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.show();
    }

    /**
     * Starts a new subscription to targetPlan with its own progress dialog, which the listener
     * below dismisses when a result arrives.
     */
    private void startPurchase(BillingManager.SubscriptionPlan targetPlan) {
        if (getActivity() == null) {
            return;
        }

        final Dialog progressDialog = DialogUtils.getInstance().createLoadingDialog(getActivity(), getString(R.string.processing));
        progressDialog.show();
        this.billingManager.launchSubscriptionFlow(targetPlan, new BillingManager.BillingStateListener() {
            @Override
            public void onStateChanged(BillingManager.PurchaseState purchaseState) {
                progressDialog.dismiss();
                // The sheet may have closed while the request ran.
                if (getActivity() == null) {
                    return;
                }

                // PENDING shows a toast. NETWORK_ERROR and UNSPECIFIED both lead to the
                // verify-failure dialog with Retry, and OWNED to the already-purchased dialog
                // whose button is Restore. CANCELLED shows nothing, and any other state gets the
                // generic failure toast.
                if (purchaseState == BillingManager.PurchaseState.PENDING) {
                    Toast.makeText(getActivity(), getString(R.string.purchase_in_pending), Toast.LENGTH_LONG).show();
                } else if (purchaseState == BillingManager.PurchaseState.NETWORK_ERROR) {
                    showErrorDialog(getString(R.string.error), getString(R.string.purchase_verify_fail), getString(R.string.retry));
                } else if (purchaseState == BillingManager.PurchaseState.OWNED) {
                    showErrorDialog(getString(R.string.restore), getString(R.string.purchase_already_exists), getString(R.string.restore));
                } else if (purchaseState == BillingManager.PurchaseState.CANCELLED) {
                    // Cancelled by the user: nothing to show.
                } else if (purchaseState == BillingManager.PurchaseState.UNSPECIFIED) {
                    showErrorDialog(getString(R.string.error), getString(R.string.purchase_verify_fail), getString(R.string.retry));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onTokenReceived(String productId) {
                progressDialog.dismiss();
                // Success refreshes the buttons and shows the activation dialog.
                showActivatedDialog();
            }
        });
    }

    /**
     * Second step of a plan change. OfferCodeListener calls this with the current plan's purchase
     * token and the progress dialog that ConfirmChangeListener opened. No new dialog is created,
     * and the listener below closes the one passed in.
     */
    final void purchaseWithCode(BillingManager.SubscriptionPlan targetPlan, String token, Dialog progressDialog) {
        if (getActivity() == null) {
            return;
        }

        this.billingManager.launchPurchaseFlow(targetPlan, token, new BillingManager.BillingStateListener() {
            @Override
            public void onStateChanged(BillingManager.PurchaseState purchaseState) {
                progressDialog.dismiss();
                // The sheet may have closed while the request ran.
                if (getActivity() == null) {
                    return;
                }

                // Results are mapped exactly as in startPurchase.
                if (purchaseState == BillingManager.PurchaseState.PENDING) {
                    Toast.makeText(getActivity(), getString(R.string.purchase_in_pending), Toast.LENGTH_LONG).show();
                } else if (purchaseState == BillingManager.PurchaseState.NETWORK_ERROR) {
                    showErrorDialog(getString(R.string.error), getString(R.string.purchase_verify_fail), getString(R.string.retry));
                } else if (purchaseState == BillingManager.PurchaseState.OWNED) {
                    showErrorDialog(getString(R.string.restore), getString(R.string.purchase_already_exists), getString(R.string.restore));
                } else if (purchaseState == BillingManager.PurchaseState.CANCELLED) {
                    // Cancelled by the user: nothing to show.
                } else if (purchaseState == BillingManager.PurchaseState.UNSPECIFIED) {
                    showErrorDialog(getString(R.string.error), getString(R.string.purchase_verify_fail), getString(R.string.retry));
                } else {
                    Toast.makeText(getActivity(), getString(R.string.unable_req), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onTokenReceived(String productId) {
                progressDialog.dismiss();
                showActivatedDialog();
            }
        });
    }

    /**
     * Reads the stored purchase record at call time. An active monthly plan disables the month
     * button and reopens the year button, an active yearly plan does the reverse, and with neither
     * the buttons are left as they are. Once past the activity check, the dialog is shown in every
     * case.
     */
    final void showActivatedDialog() {
        if (getActivity() == null) {
            return;
        }

        if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis() && AppDelegate.getPurchase().getProductId().equals(BillingManager.SubscriptionPlan.MONTH.getSku())) {
            Date date = new Date(AppDelegate.getPurchase().getExpiryTime());
            String expiryDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
            this.monthButton.setEnabled(false);
            this.monthButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_gray2));
            this.monthButton.setTextColor(getResources().getColor(R.color.textColor));
            this.monthButton.setText(getString(R.string.sub_active) + " " + expiryDate);

            this.yearButton.setEnabled(true);
            this.yearButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_divider));
            this.yearButton.setTextColor(Color.WHITE);
            this.yearButton.setText(this.yearPriceLabel + " / " + getString(R.string.year));
        } else if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis() && AppDelegate.getPurchase().getProductId().equals(BillingManager.SubscriptionPlan.YEAR.getSku())) {
            Date date = new Date(AppDelegate.getPurchase().getExpiryTime());
            String expiryDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date);
            this.yearButton.setEnabled(false);
            this.yearButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_gray2));
            this.yearButton.setTextColor(getResources().getColor(R.color.textColor));
            this.yearButton.setText(getString(R.string.sub_active) + " " + expiryDate);

            this.monthButton.setEnabled(true);
            this.monthButton.setBackground(AppCompatResources.getDrawable(getActivity(), R.drawable.rounded_divider));
            this.monthButton.setTextColor(Color.WHITE);
            this.monthButton.setText(this.monthPriceLabel + " / " + getString(R.string.month));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        builder.setTitle(getString(R.string.sub_activated));
        builder.setMessage(getString(R.string.sub_thank));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (getActivity() == null) {
                    return;
                }

                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Opens a confirmation that cannot be cancelled, with the positive button labelled by the
     * title. This method takes the target plan before the current one, while
     * ConfirmChangeListener's constructor takes the current plan first, so the two are swapped on
     * the way in.
     */
    private void confirmChange(String title, String desc, BillingManager.SubscriptionPlan targetPlan, BillingManager.SubscriptionPlan currentPlan) {
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertStyle);
        builder.setTitle(title);
        builder.setMessage(desc);
        builder.setCancelable(false);
        builder.setNegativeButton(getString(R.string.cancel), null);
        builder.setPositiveButton(title, new ConfirmChangeListener(this, currentPlan, targetPlan));
        builder.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets STYLE_NO_FRAME with the MenuBottomStyle theme, in onCreate so that it applies when
        // the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.MenuBottomStyle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The views are looked up before the getActivity() check, so these fields are set even on the early
        // return.
        View view = inflater.inflate(R.layout.sheet_shop, container, false);

        monthButton = view.findViewById(R.id.monthBtn);
        yearButton = view.findViewById(R.id.yearBtn);
        restoreButton = view.findViewById(R.id.restoreBtn);
        promoText = view.findViewById(R.id.promoText);

        // With no activity the sheet is dismissed at once and the billing setup below never runs,
        // so billingManager stays null.
        if (getActivity() == null) {
            dismiss();
            return view;
        }

        ImageView logoImage = view.findViewById(R.id.imageView3);
        // Glide loads the logo and the four checkmark images from app drawables.
        Glide.with(this).load(AppCompatResources.getDrawable(getActivity(), R.drawable.quanolin_logo)).into(logoImage);

        ImageView img1 = view.findViewById(R.id.firstImg);
        Glide.with(this).load(AppCompatResources.getDrawable(getActivity(), R.drawable.checkmark)).into(img1);

        ImageView img2 = view.findViewById(R.id.secondImg);
        Glide.with(this).load(AppCompatResources.getDrawable(getActivity(), R.drawable.checkmark)).into(img2);

        ImageView img3 = view.findViewById(R.id.thirdImg);
        Glide.with(this).load(AppCompatResources.getDrawable(getActivity(), R.drawable.checkmark)).into(img3);

        ImageView img4 = view.findViewById(R.id.fourImg);
        Glide.with(this).load(AppCompatResources.getDrawable(getActivity(), R.drawable.checkmark)).into(img4);

        // Each view gets its own BillingManager, whose connection onDestroy ends. It must exist before
        // loadProductsWhenReady runs, and the buttons must be found first because the product
        // callback writes to them.
        this.billingManager = new BillingManager(getActivity());

        // All three buttons share this fragment's onClick, which tells them apart by view ID.
        monthButton.setOnClickListener(this);
        yearButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        this.loadProductsWhenReady();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // billingManager is null when onCreateView returned early, hence the check.
        if (this.billingManager != null) {
            this.billingManager.endConnection();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // BottomSheetDialogFragment builds a BottomSheetDialog, so the cast holds.
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);

        // This runs each time the dialog is shown, after the sheet container exists.
        dialog.setOnShowListener(dialogInterface -> {
            final FrameLayout bottomSheetInternal = dialog.findViewById(R.id.design_bottom_sheet);
            // Without the sheet container there is no behavior to set up, so dismiss() runs instead.
            if (bottomSheetInternal == null) {
                this.dismiss();
                return;
            }
            final BottomSheetBehavior<FrameLayout> behavior = BottomSheetBehavior.from(bottomSheetInternal);
            // Skipping the collapsed state makes the sheet open fully expanded and hide directly
            // when dragged down, with no half-open stop.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onClick(View v) {
        // Clicks are told apart by comparing view IDs with the three buttons found in
        // onCreateView.
        if (v.getId() == this.monthButton.getId()) {
            // A running yearly plan is changed instead of bought anew.
            if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis() && AppDelegate.getPurchase().getProductId().equals(BillingManager.SubscriptionPlan.YEAR.getSku())) {
                String title = getString(R.string.downgrade);
                String message = getString(R.string.sub_change_msg);
                // A downgrade: the target is MONTH and the current plan is YEAR.
                confirmChange(title, message, BillingManager.SubscriptionPlan.MONTH, BillingManager.SubscriptionPlan.YEAR);
            } else {
                startPurchase(BillingManager.SubscriptionPlan.MONTH);
            }
        } else if (v.getId() == this.yearButton.getId()) {
            // A running monthly plan is changed instead of bought anew.
            if (AppDelegate.getPurchase().isPurchased() && AppDelegate.getPurchase().getExpiryTime() > System.currentTimeMillis() && AppDelegate.getPurchase().getProductId().equals(BillingManager.SubscriptionPlan.MONTH.getSku())) {
                String title = getString(R.string.upgrade);
                String message = getString(R.string.sub_change_msg);
                // An upgrade: the target is YEAR and the current plan is MONTH.
                confirmChange(title, message, BillingManager.SubscriptionPlan.YEAR, BillingManager.SubscriptionPlan.MONTH);
            } else {
                startPurchase(BillingManager.SubscriptionPlan.YEAR);
            }
        } else if (v.getId() == this.restoreButton.getId()) {
            this.restorePurchases();
        }
    }
}
