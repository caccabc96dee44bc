/*
 * Represents one response or status step on a record: its text, numeric status, string status
 * type, timestamp, delivery flags, actor and an optional image. There are two codes.
 * RESPONSE_STATUS_TYPE is a short string, while RESPONSE_STATUS is an int that the display methods
 * consult only when the string type is UNKNOWN. Static helpers turn either code into a localized
 * label through a Context. The instance methods choose small or large drawables and a label, which
 * can be taken from the record's custom menu texts. equals and hashCode cover every public field.
 */
package at.newvoice.mobicall.records;

import android.content.Context;

import at.newvoice.mobilib.R;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

public class MSGResponse implements Serializable {

    /**
     * Private code 5, used only by getStringToStatus to map to the alarm_report label.
     */
    private static final int STATUS_REPORT = 5;
    private static final long serialVersionUID = 1L;
    public String RESPONSE_SUBJECT = "";
    public String RESPONSE_MSG = "";
    /**
     * Starts at -1, the same value as STATUS_UNKNOWN.
     */
    public int RESPONSE_STATUS = -1;
    /**
     * Milliseconds since the epoch, as getTimeString passes it to new Date.
     */
    public long RESPONSE_TIME = 0;
    public boolean DELIVERED = false;
    public boolean SERVER_ACCEPTED = false;
    public String RESPONSE_ACTOR = "";
    /**
     * Referring to the static constant below is legal here because static fields are initialized
     * before any instance exists.
     */
    public String RESPONSE_STATUS_TYPE = STATUS_TYPE_UNKNOWN;
    public String IMAGE_URI = null;


    /**
     * The codes are case-sensitive: "c" is closed negative and "C" is closed positive, and the
     * string switches compare with equals, so the two never collide.
     */
    public static final String STATUS_TYPE_UNKNOWN = "UNKNOWN";
    public static final String STATUS_TYPE_NO_ANSWER = "NA";
    public static final String STATUS_TYPE_RECEIVED = "RE";
    public static final String STATUS_TYPE_REJECTED = "R";
    public static final String STATUS_TYPE_CLOSED_NEGATIVE = "c";
    public static final String STATUS_TYPE_CALLBACK_STARTED = "CB";
    public static final String STATUS_TYPE_CONTINUED = "CON";
    public static final String STATUS_TYPE_OPEN = "O";
    public static final String STATUS_TYPE_CLOSED_POSITIVE = "C";
    public static final String STATUS_TYPE_SUSPENDED = "S";
    public static final String STATUS_TYPE_MARKED_COMMENTED = "M";
    public static final String STATUS_TYPE_ALARM_REPORT = "CO";


    /**
     * Numeric counterparts; code 5 is the private STATUS_REPORT above.
     */
    public static final int STATUS_UNKNOWN = -1;
    public static final int STATUS_YES = 1;
    public static final int STATUS_NO = 2;
    public static final int STATUS_RECEIVED = 3;
    public static final int STATUS_NO_ANSWER = 4;
    public static final int STATUS_SRV_LAUNCHED = 6;

    /**
     * Any code without a case returns "". That includes STATUS_TYPE_RECEIVED ("RE"), which has no
     * case here. A null status throws NullPointerException, since a string switch calls hashCode.
     */
    public static String getStringToType(String status, Context context) {
        switch (status) {
            case STATUS_TYPE_NO_ANSWER:
                return context.getString(R.string.detail_status_noanswer);
            case STATUS_TYPE_UNKNOWN:
                return context.getString(R.string.detail_status_u);
            case STATUS_TYPE_OPEN:
                return context.getString(R.string.detail_status_o);
            case STATUS_TYPE_REJECTED:
                return context.getString(R.string.detail_status_r);
            case STATUS_TYPE_CLOSED_NEGATIVE:
                return context.getString(R.string.detail_status_cc);
            case STATUS_TYPE_CLOSED_POSITIVE:
                return context.getString(R.string.detail_status_c);
            case STATUS_TYPE_CALLBACK_STARTED:
                return context.getString(R.string.detail_status_cb);
            case STATUS_TYPE_CONTINUED:
                return context.getString(R.string.detail_status_continued);
            case STATUS_TYPE_SUSPENDED:
                return context.getString(R.string.detail_status_s);
            case STATUS_TYPE_MARKED_COMMENTED:
                return context.getString(R.string.detail_status_m);
            case STATUS_TYPE_ALARM_REPORT:
                return context.getString(R.string.alarm_report);
            default:
                return "";
        }
    }

    /**
     * Unmatched numbers such as 0 or 7 return "".
     */
    public static String getStringToStatus(int _status, Context context) {
        switch (_status) {
            case STATUS_YES:
                return context.getString(R.string.alarmortask_accept);
            case STATUS_NO:
                return context.getString(R.string.detail_status_r);
            case STATUS_NO_ANSWER:
                return context.getString(R.string.detail_status_noanswer);
            case STATUS_RECEIVED:
                return context.getString(R.string.detail_status_received);
            case STATUS_UNKNOWN:
                return context.getString(R.string.detail_status_u);
            case STATUS_REPORT:
                return context.getString(R.string.alarm_report);
            case STATUS_SRV_LAUNCHED:
                return context.getString(R.string.alert_launched);
            default:
                return "";
        }
    }

    public int getResourceImage(int type, boolean preferAccepted) {
        // The string type decides first; only UNKNOWN goes on to look at the numeric
        // RESPONSE_STATUS. Any type without a case, such as "RE", gets the generic icon.
        switch (RESPONSE_STATUS_TYPE) {
            case STATUS_TYPE_CALLBACK_STARTED:
                return R.drawable.callbutton_small;
            case STATUS_TYPE_CONTINUED:
            case STATUS_TYPE_OPEN:
                // type 1 always gets the accepted icon. type 3 gets running unless preferAccepted
                // is set. Any other type falls through to accepted.
                if (type == 1) {
                    return R.drawable.accepted_small_n;
                } else if (type == 3) {
                    if (preferAccepted) {
                        return R.drawable.accepted_small_n;
                    } else {
                        return R.drawable.running_small;
                    }
                }
                return R.drawable.accepted_small_n;
            case STATUS_TYPE_REJECTED:
                return R.drawable.rejected_small_n;
            // Example: status 3 (received) with type 3 gives task_small_n, and with type 1 or any
            // other type gives alert_small_n. Status YES gives readmore unless preferAccepted is
            // set.
            case STATUS_TYPE_UNKNOWN:
                if (RESPONSE_STATUS == STATUS_YES) {
                    if (preferAccepted) {
                        return R.drawable.accepted_small_n;
                    } else {
                        return R.drawable.readmore_small_n;
                    }
                } else if (RESPONSE_STATUS == STATUS_RECEIVED || RESPONSE_STATUS == STATUS_SRV_LAUNCHED) {
                    if (type == 1) {
                        return R.drawable.alert_small_n;
                    } else if (type == 3) {
                        return R.drawable.task_small_n;
                    }
                    return R.drawable.alert_small_n;
                } else if (RESPONSE_STATUS == STATUS_NO_ANSWER) {
                    return R.drawable.noanswer_small;
                }
                // Reached for STATUS_NO, STATUS_UNKNOWN and code 5.
                return R.drawable.btn_no;
            case STATUS_TYPE_ALARM_REPORT:
                return R.drawable.agenda;
            case STATUS_TYPE_CLOSED_NEGATIVE:
                return R.drawable.close_negative_small;
            case STATUS_TYPE_CLOSED_POSITIVE:
                return R.drawable.close_positive_small;
            case STATUS_TYPE_MARKED_COMMENTED:
                return R.drawable.remark_small;
            case STATUS_TYPE_NO_ANSWER:
                return R.drawable.noanswer_small;
            case STATUS_TYPE_SUSPENDED:
                return R.drawable.suspended_small;

            default:
                return R.drawable.icon;
        }
    }

    /**
     * Follows the same branches as getResourceImage but has no preferAccepted: OPEN or CONTINUED
     * with type 3 always gives running, and UNKNOWN with YES always gives readmore_n. The callback
     * and type-3 received cases reuse the small drawables.
     */
    public int getResourceBigImage(int type) {
        switch (RESPONSE_STATUS_TYPE) {
            case STATUS_TYPE_CALLBACK_STARTED:
                return R.drawable.callbutton_small;
            case STATUS_TYPE_CONTINUED:
            case STATUS_TYPE_OPEN:
                if (type == 1) {
                    return R.drawable.accepted_n;
                } else if (type == 3) {
                    return R.drawable.running;
                }
                return R.drawable.accepted_n;
            case STATUS_TYPE_REJECTED:
                return R.drawable.rejected_n;
            case STATUS_TYPE_UNKNOWN:
                if (RESPONSE_STATUS == STATUS_YES) {
                    return R.drawable.readmore_n;
                } else if (RESPONSE_STATUS == STATUS_RECEIVED || RESPONSE_STATUS == STATUS_SRV_LAUNCHED) {
                    if (type == 1) {
                        return R.drawable.alert;
                    } else if (type == 3) {
                        return R.drawable.task_small_n;
                    }
                    return R.drawable.alert;
                } else if (RESPONSE_STATUS == STATUS_NO_ANSWER) {
                    return R.drawable.noanswer_n;
                }
                return R.drawable.btn_no;
            case STATUS_TYPE_ALARM_REPORT:
                return R.drawable.agenda_big;
            case STATUS_TYPE_CLOSED_NEGATIVE:
                return R.drawable.close_negative;
            case STATUS_TYPE_CLOSED_POSITIVE:
                return R.drawable.close_positive;
            case STATUS_TYPE_MARKED_COMMENTED:
                return R.drawable.remark;
            case STATUS_TYPE_NO_ANSWER:
                return R.drawable.noanswer_n;
            case STATUS_TYPE_SUSPENDED:
                return R.drawable.suspended;

            default:
                return R.drawable.icon;
        }
    }

    /**
     * A non-empty custom menu text from the record takes the place of the default label:
     * getMenuYes for OPEN, getMenuNo for REJECTED, getMenuAccept for UNKNOWN with YES, and
     * getMenuCancel for UNKNOWN with an unmatched number. record is read only in those three
     * branches, so elsewhere a null record is not touched. "NA" and "RE" have no case and get
     * detail_status_u.
     */
    public String getStatusAsString(Context context, MSGRecord record) {
        switch (RESPONSE_STATUS_TYPE) {
            case STATUS_TYPE_CALLBACK_STARTED:
                return context.getString(R.string.detail_status_cb);
            case STATUS_TYPE_CONTINUED:
                return context.getString(R.string.detail_status_continued);
            case STATUS_TYPE_OPEN:
                if (record.getMenuYes() != null && record.getMenuYes().length() > 0) {
                    return record.getMenuYes();
                }
                if (record.getType() == 1) {
                    return context.getString(R.string.detail_status_o);
                } else if (record.getType() == 3) {
                    return context.getString(R.string.detail_status_o_task);
                }
                return context.getString(R.string.detail_status_o);
            case STATUS_TYPE_REJECTED:
                if (record.getMenuNo() != null && record.getMenuNo().length() > 0) {
                    return record.getMenuNo();
                } else return context.getString(R.string.detail_status_r);
            case STATUS_TYPE_UNKNOWN:
                if (RESPONSE_STATUS == STATUS_YES) {
                    if (record.getMenuAccept() != null && record.getMenuAccept().length() > 0) {
                        return record.getMenuAccept();
                    }
                    return context.getString(R.string.detail_status_o);
                } else if (RESPONSE_STATUS == STATUS_RECEIVED) {
                    return context.getString(R.string.detail_status_received);
                } else if (RESPONSE_STATUS == STATUS_NO_ANSWER) {
                    return context.getString(R.string.detail_status_noanswer);
                } else if (RESPONSE_STATUS == STATUS_SRV_LAUNCHED) {
                    return context.getString(R.string.alert_launched);

                }
                // Reached for STATUS_NO, STATUS_UNKNOWN and code 5. For example, status 2 with an
                // empty getMenuCancel gives detail_status_r.
                if (record.getMenuCancel() != null && record.getMenuCancel().length() > 0) {
                    return record.getMenuCancel();
                }
                return context.getString(R.string.detail_status_r);
            case STATUS_TYPE_ALARM_REPORT:
                return context.getString(R.string.alarm_report);
            case STATUS_TYPE_CLOSED_NEGATIVE:
                return context.getString(R.string.detail_status_cc);
            case STATUS_TYPE_CLOSED_POSITIVE:
                return context.getString(R.string.detail_status_c);
            case STATUS_TYPE_MARKED_COMMENTED:
                return context.getString(R.string.detail_status_m);

            case STATUS_TYPE_SUSPENDED:
                return context.getString(R.string.detail_status_s);

            default:
                return context.getString(R.string.detail_status_u);
        }

    }

    public String getTimeString(Context context) {
        // Builds "time - date": the time comes from the JVM default locale's time format, and the
        // date from the device's medium date format through the context.
        return DateFormat.getTimeInstance().format(new Date(RESPONSE_TIME)) + " - " + android.text.format.DateFormat.getMediumDateFormat(context).format(RESPONSE_TIME);
    }

    /**
     * Compares all nine fields, so the same response before and after DELIVERED or SERVER_ACCEPTED
     * changes counts as unequal. The getClass check keeps a MSGResponseRemote from ever equalling
     * a plain MSGResponse.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MSGResponse response = (MSGResponse) o;
        return RESPONSE_STATUS == response.RESPONSE_STATUS &&
                RESPONSE_TIME == response.RESPONSE_TIME &&
                DELIVERED == response.DELIVERED &&
                SERVER_ACCEPTED == response.SERVER_ACCEPTED &&
                Objects.equals(RESPONSE_SUBJECT, response.RESPONSE_SUBJECT) &&
                Objects.equals(RESPONSE_MSG, response.RESPONSE_MSG) &&
                Objects.equals(RESPONSE_ACTOR, response.RESPONSE_ACTOR) &&
                Objects.equals(RESPONSE_STATUS_TYPE, response.RESPONSE_STATUS_TYPE) &&
                Objects.equals(IMAGE_URI, response.IMAGE_URI);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, keeping the two consistent. Changing any of
        // them after the object is put in a hash-based collection leaves it under a stale hash.
        return Objects.hash(RESPONSE_SUBJECT, RESPONSE_MSG, RESPONSE_STATUS, RESPONSE_TIME, DELIVERED, SERVER_ACCEPTED, RESPONSE_ACTOR, RESPONSE_STATUS_TYPE, IMAGE_URI);
    }
}
