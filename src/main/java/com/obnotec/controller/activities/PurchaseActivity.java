/*
 * Shows three fixed in-app offers parsed from inline JSON, then sets up in-app billing, queries
 * the store inventory and consumes any owned offer whose developer payload matches the logged-in
 * user's id. Each successful consume is written as an Invoice inside one database transaction and
 * then starts a sync. loadProducts drives the flow: it fills skuDetailsList, refreshes the list,
 * checks Play services, then creates iabHelper, and the setup callback of iabHelper queries the
 * inventory. A purchase started from the list comes back through onActivityResult to iabHelper,
 * then purchaseListener, then consumeListener. A "doSync" event reruns loadProducts while the
 * screen is resumed.
 */
package com.obnotec.controller.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.obnotec.R;
import com.obnotec.sync.SyncActions;
import com.obnotec.utils.AppConfig;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.DateMoneyUtils;
import com.obnotec.utils.DialogUtils;
import com.obnotec.utils.NullSafeComparator;

import app.database.DatabaseHelper;
import app.dao.PurchaseDao;
import app.dao.UsuarioDao;
import app.model.Invoice;
import com.obnotec.model.types.ActionType;
import com.obnotec.model.types.CardStatus;
import app.accounts.list.PurchaseAdapter;
import app.events.EventHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Screen that lists the in-app products, starts the store's purchase flow for an offer and consumes
 * any owned purchase, recording each consumed one locally as an Invoice before starting a sync.
 */
public class PurchaseActivity extends BaseActivity implements DialogUtils.DialogListener, PurchaseAdapter.PurchaseListener {
	/**
	 * Optional: showLoading skips it when the layout has no R.id.loading view.
	 */
	private View loadingView;
	/**
	 * Null until loadProducts creates it, and set back to null when setup fails or onDestroy
	 * disposes it; every billing callback here returns early while it is null, so answers that
	 * arrive after destroy do nothing.
	 */
	private IabHelper iabHelper;
	private View emptyView;
	/**
	 * Created in setupViews; updateList and showLoading use it without a null check, so setupViews
	 * has to run before loadProducts.
	 */
	private PurchaseAdapter adapter;
	/**
	 * Offers shown in the list and searched by onDetailsClick; loadProducts clears and refills it
	 * on each call.
	 */
	private List<SkuDetails> skuDetailsList = new ArrayList<>();

	/**
	 * Subscribed to "doSync" in onResume and removed in onPause and onStop; each event rebuilds
	 * the offers and restarts billing setup.
	 */
	private EventHub.SyncListener syncListener = new EventHub.SyncListener() {
		@Override
		public void onEvent(FragmentActivity fragment, Object... eventData) {
			loadProducts();
		}
	};

	/**
	 * Runs when the inventory query started by the setup callback in loadProducts answers.
	 */
	private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// The activity may have been destroyed while the query was running.
			if (iabHelper == null) { showLoading(false); return; }
			if (result.isFailure()) { logError("Failed to query inventory: " + result); showLoading(false); return; }

			// Verifica se já possui o remover anúncios
			Purchase removeAdsPurchase = inventory.getPurchase("com.obnotec.remove_ads_12");
			Log.w("INAPP", "purchase com.obnotec.remove_ads_12: " + (removeAdsPurchase != null));
			if (removeAdsPurchase != null) {
				Log.w("INAPP", ""+removeAdsPurchase.getItemType()+" | "+removeAdsPurchase.getOrderId()+" | "+removeAdsPurchase.getPackageName()+" | "+removeAdsPurchase.getSku()+" | "+removeAdsPurchase.getPurchaseState()+" | "+removeAdsPurchase.getPurchaseTime());
				// Only a purchase made with this user's id as its payload is consumed;
				// consumeAsync answers through consumeListener, which records the Invoice. The two
				// blocks below repeat this for the card offers.
				if (verifyDeveloperPayload(removeAdsPurchase)) { iabHelper.consumeAsync(removeAdsPurchase, consumeListener); }
			}

			// Verifica se já possui o cartão de crédito 12 meses
			Purchase cartao12MPurchase = inventory.getPurchase("com.obnotec.cartao_12m");
			Log.w("INAPP", "purchase com.obnotec.cartao_12m: " + (cartao12MPurchase != null));
			if (cartao12MPurchase != null) {
				Log.w("INAPP", ""+cartao12MPurchase.getItemType()+" | "+cartao12MPurchase.getOrderId()+" | "+cartao12MPurchase.getPackageName()+" | "+cartao12MPurchase.getSku()+" | "+cartao12MPurchase.getPurchaseState()+" | "+cartao12MPurchase.getPurchaseTime());
				if (verifyDeveloperPayload(cartao12MPurchase)) { iabHelper.consumeAsync(cartao12MPurchase, consumeListener); }
			}

			// Verifica se já possui o cartão de crédito 3 meses
			Purchase cartao3MPurchase = inventory.getPurchase("com.obnotec.cartao_3m");
			Log.w("INAPP", "purchase com.obnotec.cartao_3m: " + (cartao3MPurchase != null));
			if (cartao3MPurchase != null) {
				Log.w("INAPP", ""+cartao3MPurchase.getItemType()+" | "+cartao3MPurchase.getOrderId()+" | "+cartao3MPurchase.getPackageName()+" | "+cartao3MPurchase.getSku()+" | "+cartao3MPurchase.getPurchaseState()+" | "+cartao3MPurchase.getPurchaseTime());
				if (verifyDeveloperPayload(cartao3MPurchase)) { iabHelper.consumeAsync(cartao3MPurchase, consumeListener); }
			}

			// Rebuilds the rows right away; the consumes started above finish later, and
			// consumeListener does not refresh the list.
			updateList();
			showLoading(false);
		}
	};

	/**
	 * Turns each consumed purchase into a local Invoice; a failed consume is only logged and
	 * nothing is stored.
	 */
	private IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			if (iabHelper == null) return;

			if (result.isSuccess()) {
				// The insert runs in a transaction that is ended in the finally block; if anything
				// throws before setTransactionSuccessful, ending it rolls the insert back.
				SQLiteDatabase db = DatabaseHelper.getInstance(PurchaseActivity.this);
				try {
					db.beginTransaction();
					// Stays null for a SKU other than the three known ones, and the invoice is
					// then saved with a null syncId.
					Long purchaseSyncId = null;
					String purchaseSku = purchase.getSku();
					if(purchaseSku.equalsIgnoreCase("com.obnotec.remove_ads_12") || purchaseSku.equalsIgnoreCase("com.obnotec.cartao_12m")) {
						// The 12-month offers pass 12 months and 1 day with the purchase time to
						// DateMoneyUtils.addMonthsAndDays; the 3-month offer passes 3 and 1. The
						// result becomes the invoice's syncId.
						purchaseSyncId = DateMoneyUtils.addMonthsAndDays(purchase.getPurchaseTime(), 12, 1);
					} else if(purchaseSku.equalsIgnoreCase("com.obnotec.cartao_3m")) {
						purchaseSyncId = DateMoneyUtils.addMonthsAndDays(purchase.getPurchaseTime(), 3, 1);
					}

					Invoice invoice = new Invoice();
					invoice.setName(purchaseSku);
					invoice.setSyncId(purchaseSyncId);
					invoice.setDescription("GooglePlay");
					// The store's original purchase JSON is kept as the invoice code.
					invoice.setCode(purchase.getOriginalJson());
					invoice.setType(CardStatus.VALIDO.getCode());
					// insertAndRecord receives the db that holds the open transaction, along with
					// ActionType.INSERIR.
					new PurchaseDao(PurchaseActivity.this).insertAndRecord(db, invoice, ActionType.INSERIR);

					db.setTransactionSuccessful();
				} finally {
					if (db != null) {
						db.endTransaction();
					}
				}

				// The sync starts only after a successful consume and after the transaction has
				// ended.
				SyncActions.startSync(PurchaseActivity.this, false);
			} else { logError("Error while consuming: " + result); }
		}
    };

	/** A bought offer is consumed and recorded as the owned ones found in the inventory are. */
	private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (iabHelper == null) return;
			// A failed purchase flow is logged and nothing is consumed.
			if (result.isFailure()) { logError("Error purchasing: " + result); return; }
			// Same payload check as the inventory path; the payload was set to the user's id in
			// onPurchaseClick.
			if (verifyDeveloperPayload(purchase)) { iabHelper.consumeAsync(purchase, consumeListener); }
		}
	};

	private void logError(String error) { Log.e("INAPP", "Error: " + error); }

	/** The store's purchase flow for the offer; its answer comes back to onActivityResult (request 150). */
	@Override
	public void onPurchaseClick(SkuDetails details) {
		// Does nothing before billing setup has created the helper, or after setup failed.
		if (iabHelper == null) return;
		// The logged-in user's id becomes the developer payload that verifyDeveloperPayload later
		// compares, ignoring case.
		String payload = new UsuarioDao(this).findLoggedUser().getUserId().toString();
		iabHelper.launchPurchaseFlow(this, details.getSku(), 150, purchaseListener, payload);
	}

	/** The offer's title and description. */
	@Override
	public void onDetailsClick(String id) {
		// Every offer whose SKU matches id, ignoring case, opens its own dialog; with distinct
		// SKUs that is at most one.
		for (SkuDetails details : skuDetailsList) {
			if (details.getSku().equalsIgnoreCase(id)) {
				new AlertDialog.Builder(this).setTitle(details.getTitle()).setMessage(details.getDescription())
						.setPositiveButton(android.R.string.ok, null).show();
			}
		}
	}

	/**
	 * Builds the row map that PurchaseAdapter reads. "ativo" is true when ActivityHelper does not
	 * report the SKU as bought. The "cor", "imagem", "btn_text" and "price" keys are filled only
	 * for the three known SKUs, so any other SKU yields a map without them.
	 */
	private Map<String, Object> createItemMap(SkuDetails details) {
		Map<String, Object> pointMap = new HashMap<String, Object>();
		pointMap.put("id", details.getSku());
		pointMap.put("sku_details", details);
		pointMap.put("description", details.getDescription());
		pointMap.put("title", details.getTitle().toUpperCase());
		pointMap.put("ativo", !ActivityHelper.isProductPurchased(this, details.getSku()));

		if(details.getSku().equalsIgnoreCase("com.obnotec.cartao_12m")) {
			pointMap.put("cor", R.color.purchase_card_12m);
			pointMap.put("imagem", R.drawable.purchase_card_12m);
			pointMap.put("btn_text", R.string.txt_purchase_btn_12_meses);
			// Both card offers format the store's price string with txt_purchase_valor_por_mes;
			// the remove-ads offer uses txt_purchase_valor_por_ano.
			pointMap.put("price", getString(R.string.txt_purchase_valor_por_mes, details.getPrice()));
		} else if(details.getSku().equalsIgnoreCase("com.obnotec.cartao_3m")) {
			pointMap.put("cor", R.color.purchase_card_3m);
			pointMap.put("imagem", R.drawable.purchase_card_3m);
			pointMap.put("btn_text", R.string.txt_purchase_btn_3_meses);
			pointMap.put("price", getString(R.string.txt_purchase_valor_por_mes, details.getPrice()));
		} else if(details.getSku().equalsIgnoreCase("com.obnotec.remove_ads_12")) {
			pointMap.put("cor", R.color.purchase_ads);
			pointMap.put("imagem", R.drawable.purchase_ads);
			pointMap.put("btn_text", R.string.txt_purchase_btn_ads);
			pointMap.put("price", getString(R.string.txt_purchase_valor_por_ano, details.getPrice()));
		}
		return pointMap;
	}

	private void setupViews() {
		loadingView = findViewById(R.id.loading);
		emptyView = findViewById(R.id.empty_data);

		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		if (recyclerView != null) {
			recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
			// The adapter exists only when the RecyclerView is found, and this activity becomes
			// its listener for onPurchaseClick and onDetailsClick.
			recyclerView.setAdapter(adapter = new PurchaseAdapter(recyclerView.getContext()));
			adapter.setListener(this);
		}

		FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.fab_button);
		// The floating action menu from the layout is hidden on this screen.
		if (fabMenu != null) fabMenu.setVisibility(View.GONE);
	}

	/**
	 * Returns true only when Play services report SUCCESS. For a user-resolvable error with
	 * exibeErro set, it shows the platform's error dialog and closes this activity when that
	 * dialog is dismissed; for other errors it only logs the code.
	 */
	private boolean checkPlayServices(boolean exibeErro) {
		final GoogleApiAvailability gACI = GoogleApiAvailability.getInstance();
		final int errorCode = gACI.isGooglePlayServicesAvailable(PurchaseActivity.this);
		if (errorCode == ConnectionResult.SUCCESS) return true;
		logError("googlePlay not available:  " + errorCode);
		if (gACI.isUserResolvableError(errorCode) && exibeErro) {
			// 61111 is the request code the dialog uses if it starts a resolution activity.
			Dialog dialog = gACI.getErrorDialog(PurchaseActivity.this, errorCode, 61111);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					finish();
				}
			});
			dialog.show();
		}
		return false;
	}

	/**
	 * Rebuilds the offers and restarts billing on each call, in three steps: the list from three
	 * fixed SkuDetails, the Play services check, and a new IabHelper whose setup queries the
	 * inventory. The loader stays visible until the inventory answers, setup fails or Play
	 * services are unavailable.
	 */
	private void loadProducts() {
		showLoading(true);

		// Create some mock data
		skuDetailsList.clear();
		// A JSONException from any of the three parses skips the remaining entries and the
		// updateList call, but the billing setup below still runs.
		try {
			SkuDetails mockPurchaseRemoveAds = new SkuDetails("{" +
					"     \"title\":\"Remover Publicidade\"," +
					"     \"price\":\"R$ 7,95\"," +
					"     \"type\":\"inapp\"," +
					"     \"description\":\"A publicidade será removida do seu usuário por um período de 12 meses.\"," +
					"     \"price_amount_micros\":7.95,\"" +
					"price_currency_code\":\"BRL\"," +
					"     \"productId\":\"com.obnotec.remove_ads_12\"}");
			skuDetailsList.add(mockPurchaseRemoveAds);

			SkuDetails mockPurchase3M = new SkuDetails("{" +
					"     \"title\":\"Liberar Cartão de Crédito 3 Meses\"," +
					"     \"price\":\"R$ 5,50\"," +
					"     \"type\":\"inapp\"," +
					"     \"description\":\"Liberar a funcionalidade de cartão de crédito para o seu usuário por um período de 3 meses.\"," +
					"     \"price_amount_micros\":5.50," +
					"     \"price_currency_code\":\"BRL\"," +
					"     \"productId\":\"com.obnotec.cartao_3m\"}");
			skuDetailsList.add(mockPurchase3M);

			SkuDetails mockPurchase12M = new SkuDetails("{" +
					"     \"title\":\"Liberar Cartão de Crédito 12 Meses\"," +
					"     \"price\":\"R$ 9,50\"," +
					"     \"type\":\"inapp\"," +
					"     \"description\":\"Liberar a funcionalidade de cartão de crédito para o seu usuário por um período de 12 meses.\"," +
					"     \"price_amount_micros\":9.50," +
					"     \"price_currency_code\":\"BRL\"," +
					"     \"productId\":\"com.obnotec.cartao_12m\"}");
			skuDetailsList.add(mockPurchase12M);

			// Shows the fixed offers before any store call has answered.
			updateList();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Verifica o status da conexão com o google play
		if (!checkPlayServices(true)) { showLoading(false); return; }

		// Inicializa o IabHelper
		iabHelper = new IabHelper(this, AppConfig.getPublicKey());
		iabHelper.enableDebugLogging(false, "INAPP");
		iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				// On failure the helper is dropped, so onPurchaseClick and the billing callbacks
				// do nothing afterwards.
				if (!result.isSuccess()) { logError("Problem setting up in-app billing: " + result); showLoading(false); iabHelper = null; return; }
				// Covers the helper having been disposed in onDestroy before setup answered.
				if (iabHelper == null) { showLoading(false); return; }
				iabHelper.queryInventoryAsync(inventoryListener);
			}
		});
	}

	/**
	 * Hiding the loader also sets the empty view from the adapter's row count; showing it leaves
	 * the empty view as it is.
	 */
	private void showLoading(boolean ativo) {
		if (loadingView != null) loadingView.setVisibility(ativo ? View.VISIBLE : View.GONE);
		if (!ativo) emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Keeps only the three known SKUs, sorts them by "ativo" and replaces the adapter contents.
	 * The comparator swaps its arguments, which reverses the order that
	 * NullSafeComparator.compareNullsFirst gives. Collections.sort is stable, so rows with equal
	 * flags keep the order of skuDetailsList.
	 */
	private void updateList() {
		adapter.clear();

		List<Map<String, Object>> listaPoints = new ArrayList<>();
		for (SkuDetails details : skuDetailsList) {
			if(details.getSku().equalsIgnoreCase("com.obnotec.cartao_12m") ||
					details.getSku().equalsIgnoreCase("com.obnotec.cartao_3m") ||
					details.getSku().equalsIgnoreCase("com.obnotec.remove_ads_12")) {
				listaPoints.add(createItemMap(details));
			}
		}

		Collections.sort(listaPoints, new Comparator<Map<String, Object>>() {
			@Override
			public int compare(Map<String, Object> lhs, Map<String, Object> rhs) {
				return NullSafeComparator.compareNullsFirst((Boolean) rhs.get("ativo"), (Boolean) lhs.get("ativo"));
			}
		});

		adapter.addItems(listaPoints);
		adapter.notifyDataSetChanged();
		emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * True only when the payload equals the logged-in user's id, ignoring case; a purchase with a
	 * null payload gives false.
	 */
	private boolean verifyDeveloperPayload(Purchase purchase) {
		return new UsuarioDao(PurchaseActivity.this).findLoggedUser().getUserId().toString().equalsIgnoreCase(purchase.getDeveloperPayload());
	}

	/**
	 * For request 117, a result other than OK stores "inBackground" in preferences, closes this
	 * screen and moves the task to the back. For any other request, resultCode 100 reloads the
	 * offers. Request 150 is passed to iabHelper, which calls purchaseListener; a result the
	 * helper does not handle is only logged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Resultados da Atividade onde é verificado o Google Play instalado
		if (requestCode == 117) {
			if (resultCode != RESULT_OK) {
				SharedPreferences sharedPreferences = getSharedPreferences("MeconPreferences", Context.MODE_PRIVATE);
				sharedPreferences.edit().putBoolean("inBackground", true).apply();
				finish();
				moveTaskToBack(true);
			}
		} else {
			// Resultado da tentativa de compra
			if (resultCode == 100) {
				loadProducts();
			} else if (requestCode == 150) {
				if (iabHelper == null || !iabHelper.handleActivityResult(requestCode, resultCode, data)) {
					logError("onActivityResult not handled by IABUtil.");
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recyclerview);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (getSupportActionBar() != null && toolbar != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
			getSupportActionBar().setTitle(getString(R.string.nav_compras));
		}

		// setupViews has to come before loadProducts, which uses the adapter and the empty view
		// that setupViews finds.
		setupViews();
		loadProducts();

		// The screen name is sent only on a first creation, not when the activity is recreated
		// from saved state.
		if (savedInstanceState == null) Analytics.sendScreenName(getResources().getString(R.string.screen_purchase));
	}

	@Override
	protected void onDestroy() {
		// Disposing and nulling the helper before super makes any later billing callback return
		// early.
		if (iabHelper != null) { iabHelper.dispose(); iabHelper = null; }
		super.onDestroy();
		// After the helper is released, a sync is run through ActivityHelper.
		ActivityHelper.runSync(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityHelper.unregisterSyncReceiver(this);
		// Paired with the subscribe in onResume, so sync events reload offers only while the
		// screen is in the foreground.
		EventHub.unsubscribe("doSync", this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityHelper.registerSyncReceiver(this);
		EventHub.subscribe("doSync", this, syncListener);
		Toolbar lToolbar = (Toolbar) findViewById(R.id.toolbar);
		// Scroll flags of 0 keep the toolbar fixed while the list scrolls.
		if (lToolbar != null) ((AppBarLayout.LayoutParams) lToolbar.getLayoutParams()).setScrollFlags(0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		ActivityHelper.notifyLoginExpired(this);
		// Unsubscribes again as in onPause; onResume renews the subscription.
		EventHub.unsubscribe("doSync", this);
	}

	/**
	 * The DialogUtils.DialogListener callbacks do nothing here; the two click callbacks return
	 * true.
	 */
	@Override
	public void onMultiChoiceConfirm(DialogUtils.DialogAction action, Bundle data, boolean[] selectedItems) { }

	@Override
	public void onSingleChoiceClick(DialogUtils.DialogAction action, Bundle data, int clickedPosition) { }

	@Override
	public boolean onPositiveClick(DialogUtils.DialogAction action, Object... data) { return true; }

	@Override
	public boolean onNegativeClick(DialogUtils.DialogAction action, Object... data) { return true; }

	@Override
	public void onCancelClick(DialogUtils.DialogAction action, Bundle data) { }
}
