/*
 * Renders host connections in a RecyclerView, where each row can expand into a list of the host's
 * bases that is built on the fly. The owning screen fills the rows through updateData. It then
 * drives each row's loading, error and bases states through the setItem methods, which change the
 * transient fields of ConnectItem and rebind that one position. onBindViewHolder reads those
 * fields to choose what the expanded area shows. Clicks go back out through OnConnectClickListener
 * with the item and its current adapter position.
 */
package com.jalbetor.client;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Список подключений к хостам. Развёрнутая строка показывает под собой базы хоста,
 * индикатор загрузки или текст ошибки.
 */
public class ConnectsAdapter extends RecyclerView.Adapter<ConnectsAdapter.ViewHolder> {

    /** Строка ответа /connects/my. */
    public static class ConnectItem {
        public int connect_id;
        public int host_device_id;
        public String host_name;
        public boolean is_online;

        /**
         * The fields below are view state kept on the client; isExpanded is never set in this
         * adapter, so the caller toggles it before rebinding the row.
         */
        public transient boolean isExpanded;
        public transient List<BaseItem> bases;
        public transient boolean basesLoaded;
        public transient boolean isLoading;
        public transient boolean hasError;
        transient String errorMessage;

        public String getDisplayName() {
            // Falls back to the device id when the name is null or empty; for example,
            // host_device_id 7 gives "Хост #7".
            return host_name != null && !host_name.isEmpty() ? host_name : "Хост #" + host_device_id;
        }
    }

    /**
     * Client-side form of a base with camelCase fields, while ClientBaseInfo mirrors the
     * response's snake_case shape; this adapter reads only BaseItem.
     */
    public static class BaseItem {
        public String basename;
        public long sizeKb;
        public int moviesCount;
        public String updatedAt;
    }

    /** Строка ответа /client/available-bases. */
    public static class ClientBaseInfo {
        public String basename;
        public long size_kb;
        public int movies_count;
        public String updated_at;
    }

    public interface OnConnectClickListener {
        void onConnectClicked(ConnectItem connect, int position);
        void onBaseClicked(ConnectItem connect, BaseItem base);
        void onDeleteClicked(ConnectItem connect, int position);
    }

    private final Context context;
    private final List<ConnectItem> items = new ArrayList<>();
    private OnConnectClickListener listener;

    public ConnectsAdapter(Context context) {
        this.context = context;
    }

    public void setOnConnectClickListener(OnConnectClickListener listener) {
        this.listener = listener;
    }

    public List<ConnectItem> getCurrentList() {
        // Returns a copy, so callers can't change the backing list except through updateData, but
        // the ConnectItem objects inside are the same ones the adapter holds.
        return new ArrayList<>(items);
    }

    public void updateData(List<ConnectItem> connects) {
        items.clear();
        items.addAll(connects);
        // A full rebind: new ConnectItem objects start collapsed, so keeping a row expanded across
        // a refresh is up to the caller.
        notifyDataSetChanged();
    }

    public void setItemLoading(int position, boolean loading) {
        // Out-of-range positions are ignored, which covers a result that arrives after the list
        // has shrunk.
        if (position < 0 || position >= items.size()) return;
        ConnectItem item = items.get(position);
        item.isLoading = loading;
        // Starting a load clears an earlier error so its stale text disappears; stopping a load
        // leaves hasError as it was.
        if (loading) item.hasError = false;
        notifyItemChanged(position);
    }

    public void setItemError(int position, String message) {
        if (position < 0 || position >= items.size()) return;
        ConnectItem item = items.get(position);
        item.isLoading = false;
        item.hasError = true;
        item.errorMessage = message;
        notifyItemChanged(position);
    }

    public void setItemBases(int position, List<BaseItem> bases) {
        if (position < 0 || position >= items.size()) return;
        ConnectItem item = items.get(position);
        item.isLoading = false;
        item.hasError = false;
        item.bases = bases;
        // basesLoaded separates "fetched and empty" from "never fetched", and that decides whether
        // the empty message is shown.
        item.basesLoaded = true;
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_connect, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        ConnectItem item = items.get(position);
        holder.name.setText(item.getDisplayName());
        holder.status.setImageResource(item.is_online ? R.drawable.status_online : R.drawable.status_offline);
        holder.status.setContentDescription(item.is_online ? "онлайн" : "офлайн");

        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time rather than captured during the bind, because the
            // row may have moved since; NO_POSITION means the holder is not currently bound.
            int pos = holder.getBindingAdapterPosition();
            if (pos != RecyclerView.NO_POSITION && listener != null) {
                listener.onConnectClicked(items.get(pos), pos);
            }
        });

        holder.menuBtn.setOnClickListener(v -> {
            // A fresh PopupMenu is built on every tap; only the delete entry is handled, and any
            // other item returns false.
            PopupMenu popup = new PopupMenu(context, v);
            popup.getMenuInflater().inflate(R.menu.connect_options, popup.getMenu());
            popup.setOnMenuItemClickListener(menuItem -> {
                int pos = holder.getBindingAdapterPosition();
                if (menuItem.getItemId() == R.id.menu_delete && pos != RecyclerView.NO_POSITION && listener != null) {
                    listener.onDeleteClicked(items.get(pos), pos);
                    return true;
                }
                return false;
            });
            popup.show();
        });

        holder.loading.setVisibility(item.isExpanded && item.isLoading ? View.VISIBLE : View.GONE);
        // The container is cleared on every bind because holders are recycled and would otherwise
        // keep the base rows of another connection.
        holder.basesContainer.removeAllViews();
        if (!item.isExpanded) {
            holder.basesContainer.setVisibility(View.GONE);
            return;
        }
        holder.basesContainer.setVisibility(View.VISIBLE);

        // Precedence is the error text first, then the base rows, then the empty message, which
        // appears only once bases were loaded; if none of these applies, only the spinner can
        // show.
        if (item.hasError) {
            holder.basesContainer.addView(rowText("Ошибка: " + item.errorMessage, Color.parseColor("#EF5350")));
        } else if (item.bases != null && !item.bases.isEmpty()) {
            for (BaseItem base : item.bases) {
                // For example, a base with 5 movies, 1024 KB and no update date renders as its
                // name followed by "Фильмов: 5 · 1024 КБ".
                String text = base.basename + "\nФильмов: " + base.moviesCount
                        + " · " + base.sizeKb + " КБ"
                        + (base.updatedAt != null ? " · " + base.updatedAt : "");
                TextView row = rowText(text, Color.WHITE);
                row.setBackgroundResource(R.color.lightGrayBackground);
                row.setOnClickListener(v -> {
                    // Captures this bind's item and base objects rather than a position, so the
                    // callback gets the right objects even if the row moves.
                    if (listener != null) listener.onBaseClicked(item, base);
                });
                holder.basesContainer.addView(row);
            }
        } else if (item.basesLoaded) {
            holder.basesContainer.addView(rowText("Нет доступных баз", Color.LTGRAY));
        }
    }

    private TextView rowText(String text, int color) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setTextColor(color);
        tv.setPadding(24, 16, 24, 16);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 8;
        tv.setLayoutParams(lp);
        return tv;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView status;
        final TextView name;
        final ImageButton menuBtn;
        final ProgressBar loading;
        final LinearLayout basesContainer;

        ViewHolder(View view) {
            super(view);
            status = view.findViewById(R.id.status);
            name = view.findViewById(R.id.username);
            menuBtn = view.findViewById(R.id.btn_menu);
            loading = view.findViewById(R.id.loading);
            basesContainer = view.findViewById(R.id.bases_container);
        }
    }
}
