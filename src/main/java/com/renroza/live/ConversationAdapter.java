/*
 * Shows chat messages in a RecyclerView, each row with a role label, colored bubble, text and
 * time. The adapter renders the caller's list object directly, so callers change that list and
 * then call the notify methods. An interpretation flag swaps the role labels from me/assistant to
 * source/target speaker and redraws every row.
 */
package com.renroza.live;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ConversationAdapter extends RecyclerView.Adapter<ConversationAdapter.Holder> {

    /**
     * Only role is fixed; text, time and streaming can be updated in place for a message that is
     * still arriving.
     */
    public static class Item {
        public static final String ROLE_USER = "user";
        public static final String ROLE_ASSISTANT = "assistant";

        public final String role;
        public String text;
        public String time;
        /**
         * While true, the row shows dots in place of the time.
         */
        public boolean streaming;

        public Item(String role, String text, String time) {
            this.role = role;
            this.text = text;
            this.time = time;
        }
    }

    /**
     * The caller's list itself, not a copy; the adapter sees every change but only redraws after a
     * notify call.
     */
    private final List<Item> items;

    public ConversationAdapter(@NonNull List<Item> items) {
        this.items = items;
    }

    private boolean interpretation;

    /** 同声传译模式下角色标注改为来源/目标双方 */
    public void setInterpretation(boolean interpretation) {
        // Only a real change triggers a redraw, and it redraws every row because the labels of all
        // rows change.
        if (this.interpretation != interpretation) {
            this.interpretation = interpretation;
            notifyDataSetChanged();
        }
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Item item = items.get(position);
        // Calling equals on the constant also handles a null role; any role other than ROLE_USER
        // is styled as the assistant.
        boolean isUser = Item.ROLE_USER.equals(item.role);

        // 角色标注：通话为「我/助手」；同传为「来源/目标」双方
        holder.avatar.setText(isUser
                ? holder.itemView.getContext().getString(interpretation ? R.string.speaker_source : R.string.me)
                : holder.itemView.getContext().getString(interpretation ? R.string.speaker_target : R.string.assistant));
        holder.avatar.setBackgroundResource(isUser ? R.drawable.bg_avatar_user : R.drawable.bg_avatar_ai);
        holder.avatar.setTextColor(holder.itemView.getContext()
                .getColor(isUser ? R.color.text_primary : R.color.on_accent));

        holder.content.setBackgroundResource(isUser ? R.drawable.bg_bubble_user : R.drawable.bg_bubble_ai);

        // Null or whitespace-only text shows an ellipsis in the muted color, so " " renders as
        // "…".
        boolean emptyText = item.text == null || item.text.trim().isEmpty();
        holder.text.setText(emptyText ? "…" : item.text);
        holder.text.setTextColor(holder.itemView.getContext()
                .getColor(emptyText ? R.color.text_muted : R.color.text_primary));
        holder.time.setText(item.streaming ? "· · ·" : item.time);

        // 气泡最大宽度：约屏宽 72%
        int maxWidth = (int) (holder.itemView.getResources().getDisplayMetrics().widthPixels * 0.72f);
        holder.text.setMaxWidth(maxWidth);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Caches the four child views so each bind avoids new findViewById lookups.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView avatar;
        final TextView text;
        final TextView time;
        final View content;

        Holder(@NonNull View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.msg_avatar);
            text = itemView.findViewById(R.id.msg_text);
            time = itemView.findViewById(R.id.msg_time);
            content = itemView.findViewById(R.id.msg_content);
        }
    }
}
