/*
 * Builds a two-dimensional grid of wearable cards for one message record: rows are scrolled
 * vertically and the columns within a row are swiped horizontally. createPages rebuilds mCardPages
 * from mRecord, and getFragment, getRowCount, getColumnCount and getBackgroundForPage all read
 * from that list by row and column index. Row 0 is the title card and row 1 the message card.
 * These are followed by an attachments row when the record has attachments, then a history row,
 * and finally an actions row when the record offers actions. Each entry is a Page that either
 * wraps a ready-made fragment or holds text for a CardFragment.
 */
package at.newvoice.mobicall.mobiwear.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.wearable.view.CardFragment;
import android.support.wearable.view.FragmentGridPagerAdapter;

import at.newvoice.mobicall.R;
import at.newvoice.mobicall.fragment.AcceptFragment;
import at.newvoice.mobicall.fragment.AttachmentFragment;
import at.newvoice.mobicall.fragment.CloseNegativeFragment;
import at.newvoice.mobicall.fragment.ClosePositiveFragment;
import at.newvoice.mobicall.fragment.CommentFragment;
import at.newvoice.mobicall.fragment.RejectFragment;
import at.newvoice.mobicall.fragment.SuspendFragment;
import at.newvoice.mobicall.records.Attachment;
import at.newvoice.mobicall.records.MSGRecord;
import at.newvoice.mobicall.records.MSGResponse;

import java.util.ArrayList;
import java.util.List;

public class AlarmViewGridPagerAdapter extends FragmentGridPagerAdapter
{
    private final Context mContext;
    /**
     * Outer index is the row and inner index the column; createPages clears and refills it.
     */
    private List<List<Page>> mCardPages = new ArrayList<>();
    /**
     * Assigned only when the record has attachments, and the same list is added to mCardPages as
     * the attachments row.
     */
    private List<Page> mAttachments;
    private MSGRecord mRecord;

    public AlarmViewGridPagerAdapter(Context ctx, FragmentManager fm, MSGRecord rec)
    {
        super(fm);
        mContext = ctx;
        mRecord = rec;

        // The pages are built here so that the row and column counts are ready before the pager
        // queries them; rec must be non-null because createPages dereferences it immediately.
        createPages();
    }

    /**
     * Replaces only the record; the grid keeps the pages built from the previous record until
     * createPages is called again.
     */
    public void setRecord(MSGRecord rec)
    {
        mRecord = rec;
    }

    public void createPages()
    {
        // Title string, small icon and background drawable resource ids for the first card, chosen
        // by record type and read state.
        int idt, idi, idb;

        // Clearing first makes repeated calls rebuild the grid instead of appending duplicate
        // rows.
        mCardPages.clear();

        List<Page> page_list1 = new ArrayList<>();
        // type 1 is an alert, everything else is a task
        if(mRecord.getType() == 1)
        {
            if(mRecord.isUnread())
            {
                idt = R.string.popup_new_alarm;
            }
            else
            {
                idt = R.string.records_head_title_alert;
            }
            idi = R.drawable.alert_small;
            idb = R.drawable.alert;
        }
        else
        {
            if(mRecord.isUnread())
            {
                idt = R.string.popup_new_task;
            }
            else
            {
                idt = R.string.records_head_title_task;
            }
            idi = R.drawable.task_small;
            idb = R.drawable.task;
        }

        // Row 0 holds a single column.
        page_list1.add(new Page(idt, mRecord.getTitle(), idi, idb));
        mCardPages.add(page_list1);

        List<Page> page_list2 = new ArrayList<>();
        // Row 1 is a single card showing the full message text.
        page_list2.add(new Page(R.string.dialog_remark_alert_msg, mRecord.getMessage(), R.drawable.agenda, R.drawable.agenda_big));
        mCardPages.add(page_list2);

        if(!mRecord.getAttachments().isEmpty())
        {
            mAttachments = new ArrayList<>();

            // Column 0 is a header card prompting the user to swipe, so the attachments occupy
            // columns 1 to n.
            mAttachments.add(new Page(R.string.detail_layout_attachment, mContext.getString(R.string.swipe_for_attachments), R.drawable.attachment, R.drawable.arrow_right_bold));
            // The counter is 1-based: with three attachments the fragments receive 1, 2 and 3.
            int i = 0;
            for(Attachment att : mRecord.getAttachments())
            {
                i++;
                mAttachments.add(new Page(new AttachmentFragment().setAttachmentParams(i, att.fileId)));
            }
            mCardPages.add(mAttachments);
        }

        List<Page> history = new ArrayList<>();
        // A header card with icon 0 and a title resolved through the int constructor; this row is
        // added even when there are no responses.
        history.add(new Page(R.string.detail_layout_history, mContext.getString(R.string.swipe_for_history), 0, R.drawable.arrow_right_bold));
        for(MSGResponse resp : mRecord.getResponseMessages())
        {
            // Uses the String constructor because the status text is already resolved; icons
            // depend on the record type.
            history.add(new Page(resp.getStatusAsString(mContext, mRecord), resp.getTimeString(mContext), resp.getResourceImage(mRecord.getType(),false), resp.getResourceBigImage(mRecord.getType())));
        }
        mCardPages.add(history);

        // Each recognised action adds one fragment page bound to the record's job id, in the order
        // the record returns them.
        ArrayList<MSGRecord.RecordAction> actions = mRecord.getActions();
        if(!actions.isEmpty())
        {
            List<Page> page_list3 = new ArrayList<>();
            for(MSGRecord.RecordAction action : actions)
            {
                switch(action)
                {
                    case COMMENT:
                    {
                        page_list3.add(new Page(new CommentFragment().setJobId(mRecord.getJobId())));
                    }
                    break;
                    case REJECT:
                    {
                        page_list3.add(new Page(new RejectFragment().setJobId(mRecord.getJobId())));
                    }
                    break;
                    case SUSPEND:
                    {
                        page_list3.add(new Page(new SuspendFragment().setJobId(mRecord.getJobId())));
                    }
                    break;
                    case ACCEPT_TASK:
                    {
                        // ACCEPT_TASK reuses the accept fragment but with the running button
                        // drawable, unlike plain ACCEPT.
                        page_list3.add(new Page(new AcceptFragment().setJobId(mRecord.getJobId()).setButtonDrawable(R.drawable.running)));
                    }
                    break;
                    case ACCEPT:
                    {
                        page_list3.add(new Page(new AcceptFragment().setJobId(mRecord.getJobId())));
                    }
                    break;
                    case CLOSE_NEGATIVE:
                    {
                        page_list3.add(new Page(new CloseNegativeFragment().setJobId(mRecord.getJobId())));
                    }
                    break;
                    case CLOSE_POSITIVE:
                    {
                        page_list3.add(new Page(new ClosePositiveFragment().setJobId(mRecord.getJobId())));
                    }
                    break;
                }
            }
            mCardPages.add(page_list3);
        }
    }

    @Override
    public Fragment getFragment(int row, int column)
    {
        // Row and column map directly onto list indices, so they must lie within getRowCount and
        // getColumnCount.
        Page page = mCardPages.get(row).get(column);
        if(page.fragment != null)
        {
            // Attachment fragments are notified each time the pager requests them, before they are
            // returned.
            if(page.fragment instanceof AttachmentFragment)
            {
                ((AttachmentFragment)page.fragment).attachmentLoaded();
            }
            return page.fragment;
        }
        // A text page becomes a CardFragment; its title is null when the page was built with title
        // resource 0.
        return CardFragment.create(page.title, page.textRes, page.iconRes);
    }

    @Override
    public int getRowCount() {
        return mCardPages.size();
    }

    @Override
    public int getColumnCount(int rowNum) {
        // Rows differ in length; for example, a history with two responses has three columns.
        return mCardPages.get(rowNum).size();
    }

    @Override
    public Drawable getBackgroundForPage(int row, int column) {
        Page page = mCardPages.get(row).get(column);
        // A background of 0 means no resource; fragment pages keep the default 0, so they fall
        // back to backgroundDrawable or BACKGROUND_NONE.
        if(page.background == 0)
        {
            if(page.backgroundDrawable != null)
            {
                return page.backgroundDrawable;
            }
            return BACKGROUND_NONE;
        }
        return mContext.getResources().getDrawable(page.background);
    }

    /**
     * Holds either a fragment or a title, text, icon and background for a card.
     */
    private class Page
    {
        String title;
        String textRes;
        int iconRes;
        int background = 0;
        Drawable backgroundDrawable = null;
        Fragment fragment = null;

        Page(Fragment f)
        {
            fragment = f;
        }

        Page(int titleRes, String textRes, int iconRes, int background)
        {
            // A title resource of 0 stands for no title and is stored as null.
            title = (titleRes == 0) ? null : mContext.getString(titleRes);
            this.textRes = textRes;
            this.iconRes = iconRes;
            this.background = background;
        }

        Page(String title, String textRes, int iconRes, int background)
        {
            this.title = title;
            this.textRes = textRes;
            this.iconRes = iconRes;
            this.background = background;
        }
    }
}
