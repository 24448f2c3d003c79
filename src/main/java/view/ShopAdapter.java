/*
 * Binds the purchase entries into rows showing title, icon and the entry's description as the
 * price button's text, styling the "buy_all" entry and the selected SKU differently. selectedSku
 * is shared with ItemClickListener: a tap stores the row's key and redraws everything, and binding
 * the row whose key matches then reports that entry through onShopItemSelected. Because holders
 * are recycled, each bind sets every style that another branch may have changed.
 */
package view;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import today.app.a.amusicstrobe.R;
import today.app.musicstrobe.Purchases;

/**
 * {@link RecyclerView.Adapter} that displays shop items.
 */
public class ShopAdapter extends RecyclerView.Adapter<ShopAdapter.ItemViewHolder>
{
    private static final String LOG_TAG = ShopAdapter.class.getSimpleName() + ": ";

    /**
     * When null, ItemClickListener ignores taps, so the selection cannot change.
     */
    final ShopFragment.OnShopInteractionListener listener;
    /**
     * Read by position at each bind, so its order is the order of the rows.
     */
    private final List<Purchases.ProductEntry> items;
    /**
     * Key of the highlighted entry; null or a key no entry has means no row is highlighted, since
     * equals with either is false.
     */
    String selectedSku;

    public ShopAdapter(final List<Purchases.ProductEntry> items, final ShopFragment.OnShopInteractionListener listener, final String selectedSku)
    {
        this.items = items;
        this.listener = listener;
        this.selectedSku = selectedSku;
    }

    @Override
    public final ShopAdapter.ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(final ShopAdapter.ItemViewHolder holder, final int position)
    {
        // Set first because the click listener and the key checks below read holder.item.
        holder.item = items.get(position);
        holder.nameText.setText(items.get(position).title);
        holder.iconView.setImageDrawable(items.get(position).icon);

        final String priceButtonText = items.get(position).description;
        holder.priceButton.setText(priceButtonText);
        Resources resources = holder.nameText.getResources();

        // Take special care of the buy all item
        if (holder.item.key.equals("buy_all"))
        {
            holder.nameText.setTextColor(resources.getColor(R.color.green));
            holder.nameText.setAllCaps(true);
            holder.nameText.setGravity(Gravity.CENTER_HORIZONTAL);
            holder.priceButton.setBackgroundColor(resources.getColor(R.color.green));
            // hide image
            holder.iconView.setVisibility(View.INVISIBLE);
        }
        // Make sure the buy all text is reset for the other items
        else
        {
            holder.nameText.setTextColor(resources.getColor(R.color.white));
            holder.nameText.setAllCaps(false);
            holder.nameText.setGravity(Gravity.NO_GRAVITY);
            // Icons hidden by a buy-all bind come back here.
            holder.iconView.setVisibility(View.VISIBLE);
        }

        // Handle item selection
        if (holder.item.key.equals(selectedSku))
        {
            holder.itemView.setBackgroundColor(resources.getColor(R.color.green));
            holder.priceButton.setBackgroundColor(resources.getColor(R.color.white));
            holder.priceButton.setTextColor(resources.getColor(R.color.grey_middle));
            holder.nameText.setTextColor(resources.getColor(R.color.white));
            listener.onShopItemSelected(holder.item);
        }
        else
        {
            // Clears a highlight left by a recycled holder.
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
            // Unselected rows keep the buy-all button green and give the others the accent color.
            holder.priceButton.setBackgroundColor(holder.item.key.equals("buy_all")
                    ? resources.getColor(R.color.green)
                    : resources.getColor(R.color.colorAccent));
            holder.priceButton.setTextColor(resources.getColor(R.color.white));
        }

        // Set listeners
        View.OnClickListener clickListener = new ItemClickListener(this, holder);
        holder.itemView.setOnClickListener(clickListener);
        holder.priceButton.setOnClickListener(clickListener);
    }

    @Override
    public final int getItemCount()
    {
        return items.size();
    }

    /**
     * Holds the views of an individual shop item.
     */
    public final class ItemViewHolder extends RecyclerView.ViewHolder
    {
        public final View itemView;
        public final TextView nameText;
        public final Button priceButton;
        /**
         * Entry bound last; null until the first bind.
         */
        public Purchases.ProductEntry item;
        public ImageView iconView;

        public ItemViewHolder(View itemView)
        {
            super(itemView);

            this.itemView = itemView;
            nameText = itemView.findViewById(R.id.item_name);
            iconView = itemView.findViewById(R.id.item_icon);
            priceButton = itemView.findViewById(R.id.item_price);
        }

        @Override
        public final String toString()
        {
            // Adds the shown name to the default text, for logs.
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }
}
