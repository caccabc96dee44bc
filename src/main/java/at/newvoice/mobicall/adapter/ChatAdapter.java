/*
 * Shows instant messages as chat bubbles, with outbound lines on the right in green and inbound
 * lines on the left in orange, filtered by sender. The adapter registers itself as the listener of
 * the full ChatHistory, but rows come only from the filtered copy. That copy stays null, leaving
 * the list empty, until the filter has run once. ChatFilter builds a new ChatHistory of lines
 * whose sender contains the lowercased query, and onLineAdded appends newly arriving matches to
 * that copy using the same stored query.
 */
package at.newvoice.mobicall.adapter;

import android.content.Context;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.records.ChatHistory;
import at.newvoice.mobicall.records.InstantMessageLine;

import ch.newvoice.mobicall.interfaces.IAChat;

/**
 * Instant message history adapter
 */
public class ChatAdapter extends BaseAdapter implements Filterable, IAChat {
    /**
     * A single filter instance keeps the last query, so onLineAdded matches new lines against it.
     */
    private ChatFilter chatFilter = new ChatFilter();
    private Context context;
    private ChatHistory chatMessagesOriginal;
    /**
     * Replaced wholesale by each filter result; null until the first filtering run.
     */
    private ChatHistory chatMessagesFiltered;

    public ChatAdapter(Context context, ChatHistory chatMessages) {
        this.context = context;
        chatMessagesOriginal = chatMessages;
        chatMessagesOriginal.setInterface(this);
    }

    /**
     * Filter instant message history to only contain instant messages with "from".
     */
    private class ChatFilter extends Filter {

        /**
         * Lowercased last query; the initial empty string matches every sender because
         * contains("") is always true.
         */
        private String filterString = "";

        /**
         * checks if the filter matches on the line
         *
         * @param instantMessageLine the line which has to be checked
         * @return true, if the line matches the filter
         */
        public boolean passesFilter(InstantMessageLine instantMessageLine) {
            // Case-insensitive substring match on the sender; for example, query "Ann" becomes
            // "ann" and matches the sender "Joanne".
            return instantMessageLine.getFrom().toLowerCase().contains(filterString);
        }

        @Override
        protected FilterResults performFiltering(CharSequence filter) {
            // Runs on the filter's worker thread; storing the query here changes what later
            // passesFilter calls, including those from onLineAdded, accept.
            filterString = filter.toString().toLowerCase();

            FilterResults result = new FilterResults();
            ChatHistory originalMessages = chatMessagesOriginal;
            int crCount = originalMessages.size();

            // A new list is built so the original history is never modified by filtering.
            ChatHistory list = new ChatHistory();
            InstantMessageLine cr;

            for (int i = 0; i < crCount; i++) {
                cr = originalMessages.get(i);
                if (passesFilter(cr)) {
                    list.add(cr);
                }
            }
            result.values = list;
            result.count = list.size();
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread, swaps in the new list and redraws.
            chatMessagesFiltered = (ChatHistory) results.values;
            notifyDataSetChanged();
        }
    }

    private static class ViewHolder {
        public TextView txtMessage;
        public TextView txtInfo;
        public LinearLayout content;
        public LinearLayout contentWithBG;
    }

    @Override
    public int getCount() {
        // Before the first filtering run, no rows are shown.
        if (chatMessagesFiltered != null) {
            return chatMessagesFiltered.size();
        }

        return 0;
    }

    @Override
    public InstantMessageLine getItem(int i) {
        if (chatMessagesFiltered != null) {
            return chatMessagesFiltered.get(i);
        }

        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;

        InstantMessageLine instantMessageLine = getItem(i);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_chat_message, null);
            viewHolder = createViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Alignment is set on every bind because a recycled row may last have shown a message in
        // the other direction.
        setAlignment(viewHolder, instantMessageLine.getInbound());
        // Content typed text/html (in any letter case) is rendered via Html.fromHtml; anything
        // else is shown as plain text.
        if (instantMessageLine.getContentType().equalsIgnoreCase("text/html")) {
            viewHolder.txtMessage.setText(Html.fromHtml(instantMessageLine.getMessage()));
        } else {
            viewHolder.txtMessage.setText(instantMessageLine.getMessage());
        }

        // Use the same timestamp format for all records and include the date so
        // user can still tell when it happened.
        viewHolder.txtInfo.setText(instantMessageLine.getTimeFormat("dd/MM/yyyy HH:mm:ss.SSS"));

        return convertView;
    }

    /**
     * Sets the gravity on the bubble and both texts, and moves the content to one parent edge. The
     * opposite edge rule is cleared with 0 first because the reused RelativeLayout params keep
     * rules from the previous bind.
     */
    private void setAlignment(ViewHolder holder, boolean inbound) {
        LinearLayout.LayoutParams layoutParams;
        RelativeLayout.LayoutParams layoutParams2;

        if (!inbound) {
            holder.contentWithBG.setBackgroundResource(R.drawable.speech_bubble_green);

            layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            layoutParams2 = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            holder.content.setLayoutParams(layoutParams2);

            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            holder.txtInfo.setLayoutParams(layoutParams);

        } else {
            holder.contentWithBG.setBackgroundResource(R.drawable.speech_bubble_orange);

            layoutParams = (LinearLayout.LayoutParams) holder.contentWithBG.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.contentWithBG.setLayoutParams(layoutParams);

            layoutParams2 = (RelativeLayout.LayoutParams) holder.content.getLayoutParams();
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.content.setLayoutParams(layoutParams2);

            layoutParams = (LinearLayout.LayoutParams) holder.txtMessage.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtMessage.setLayoutParams(layoutParams);

            layoutParams = (LinearLayout.LayoutParams) holder.txtInfo.getLayoutParams();
            layoutParams.gravity = Gravity.LEFT;
            holder.txtInfo.setLayoutParams(layoutParams);
        }
    }

    private ViewHolder createViewHolder(View convertView) {
        ViewHolder res = new ViewHolder();
        res.txtMessage = (TextView) convertView.findViewById(R.id.txtMessage);
        res.content = (LinearLayout) convertView.findViewById(R.id.content);
        res.contentWithBG = (LinearLayout) convertView.findViewById(R.id.contentWithBackground);
        res.txtInfo = (TextView) convertView.findViewById(R.id.txtInfo);

        return res;
    }

    @Override
    public Filter getFilter() {
        return chatFilter;
    }

    @Override
    public void onLineAdded(InstantMessageLine instantMessageLine) {
        // Appends only after filtering has produced a list and only when the sender matches the
        // stored query. It does not call notifyDataSetChanged itself.
        if (this.chatMessagesFiltered != null && chatFilter.passesFilter(instantMessageLine)) {
            this.chatMessagesFiltered.add(instantMessageLine);
        }
    }
}
