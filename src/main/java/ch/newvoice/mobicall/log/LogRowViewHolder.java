package ch.newvoice.mobicall.log;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import at.newvoice.mobicall.R;

class LogRowViewHolder extends RecyclerView.ViewHolder {

    TextView dateView;
    TextView messageView;
    LogLine boundLine;

    LogRowViewHolder(View itemView) {
        super(itemView);

        dateView = itemView.findViewById(R.id.logItem_date);
        messageView = itemView.findViewById(R.id.logItem_message);
    }

    public void bind(LogLine boundLine, boolean selected) {
        // Stored before rendering, so a row whose fields fail to parse can still be clicked and
        // selected.
        this.boundLine = boundLine;

        try {
            dateView.setText(boundLine.getDate());
            messageView.setText(boundLine.getMessage());

            // figure out colors
            if (selected) {
                // The selection colour replaces the level background. The text colour below still
                // follows the level.
                itemView.setBackgroundColor(0xFFAAFFAA);
            } else {
                // There is no default branch, so an unlisted level keeps the colour left by the
                // line this recycled holder showed before.
                switch (boundLine.logLevel()) {
                    case V:
                    case D:
                    case I:
                        itemView.setBackgroundColor(0xFFFFFFFF);
                        break;
                    case E:
                        itemView.setBackgroundColor(0xFFFAC6C2);
                        break;
                    case W:
                        itemView.setBackgroundColor(0xFFF8F8BB);
                        break;
                    case H:
                        itemView.setBackgroundColor(0xFFDDDDFF);
                        break;
                }
            }

            // Applied whether or not the row is selected.
            switch (boundLine.logLevel()) {
                case V:
                    messageView.setTextColor(0xFF444444);
                    break;
                case D:
                    messageView.setTextColor(0xFF888888);
                    break;
                case I:
                    messageView.setTextColor(0xFF111111);
                    break;
                case W:
                    messageView.setTextColor(0xFF111100);
                    break;
                case E:
                    messageView.setTextColor(0xFF660000);
                    break;
                case H:
                    messageView.setTextColor(0xFF000033);
                    break;
            }
        } catch (Exception e) {
            // binding failures are logged and the row is reset to a plain state
            Log.e("MCALL", "Failed to bind log line: " + e);
            messageView.setText("");
            messageView.setTextColor(0xFF111111);
            itemView.setBackgroundColor(selected ? 0xFFAAFFAA : 0xFFFFFFFF);
        }
    }
}
