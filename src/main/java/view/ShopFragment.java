/*
 * Shows the purchasable entries from Purchases through ShopAdapter, as a list when spanCount is at
 * most 1 and as a grid otherwise, and preselects the SKU passed under the "Shop_item_sku"
 * argument. The host activity must implement OnShopInteractionListener; onAttach stores it or
 * throws, and onCreateView hands it to the adapter, which calls it whenever the selected row is
 * bound. The screen view is logged on every resume.
 */
package view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import today.app.a.amusicstrobe.R;
import today.app.musicstrobe.Analytics;
import today.app.musicstrobe.Purchases;

public class ShopFragment extends Fragment
{
    private static final String LOG_TAG = ShopFragment.class.getSimpleName() + ": ";

    private int spanCount = 1;
    private OnShopInteractionListener listener;
    /**
     * Null when no arguments are given or the key is absent, leaving no row selected at first.
     */
    private String skuId;

    public ShopFragment() {}

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_shop, container, false);
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            skuId = arguments.getString("Shop_item_sku");
        }

        // Set the adapter
        RecyclerView recyclerView = view.findViewById(R.id.fragment_shop_item_list);
        // Without the list view in the layout the screen stays empty.
        if (recyclerView != null) {
            Context context = view.getContext();
            if (spanCount <= 1)
            {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
            else
            {
                recyclerView.setLayoutManager(new GridLayoutManager(context, spanCount));
            }
            // The listener comes from onAttach, which runs before this view is created.
            recyclerView.setAdapter(new ShopAdapter(Purchases.getEntries(), listener, skuId));
        }
        return view;
    }

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof OnShopInteractionListener)
        {
            listener = (OnShopInteractionListener) context;
        }
        else
        {
            // Fails at attach time, before any view exists, when the host does not implement the
            // contract.
            throw new RuntimeException(context.toString() + " must implement OnShopInteractionListener");
        }
    }

    @Override
    public final void onDetach()
    {
        super.onDetach();
        // The adapter keeps the reference it was given when it was built.
        listener = null;
    }

    @Override
    public final void onResume()
    {
        // Logged on every resume, so returning to the shop counts again.
        Analytics.logScreen("Fragment " + getString(R.string.tag_fragment_shop));
        super.onResume();
    }

    /**
     * Mandatory callback contract implemented by the host activity to communicate with this fragment.
     */
    public interface OnShopInteractionListener
    {
        /**
         * Forwards shop item selections to the host activity.
         *
         * @param item what was selected
         */
        void onShopItemSelected(Purchases.ProductEntry item);
    }
}
