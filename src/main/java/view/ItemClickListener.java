/*
 * Marks the tapped shop row's entry as the adapter's selection and redraws the list so the
 * highlight moves to it; when the adapter has no listener, taps change nothing.
 */
package view;

import android.view.View;

final class ItemClickListener implements View.OnClickListener
{
    final ShopAdapter adapter;
    final ShopAdapter.ItemViewHolder itemHolder;

    ItemClickListener(ShopAdapter adapter, ShopAdapter.ItemViewHolder itemHolder)
    {
        this.adapter = adapter;
        this.itemHolder = itemHolder;
    }

    @Override
    public final void onClick(View v)
    {
        if (adapter.listener != null)
        {
            adapter.selectedSku = itemHolder.item.key;
            // Rebinding notifies the listener about the newly selected item
            adapter.notifyDataSetChanged();
        }
    }
}
