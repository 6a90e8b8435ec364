/*
 * Represents one chat message stored in the chat_message table and builds it from server JSON.
 * initMessage parses a server message object into the id, time, direction and text fields; when
 * the text carries an embedded object, it keeps the raw JSON in attachData and builds attachList
 * through initAttach. A database load fills only the columns, so initORM must be called afterwards
 * to rebuild attachList from attachData. otherUser, muid, mid and type form one unique group with
 * REPLACE on conflict, so saving a message whose combination already exists replaces that row.
 * getRelativeTime formats the stored time for display against the current clock, using a Calendar
 * kept on the instance.
 */
package ru.beltabex.data;

import android.content.Context;
import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import ru.caramel.app.R;
import ru.beltabex.app.ChocoApplication;
import ru.beltabex.data.attach.AbstractAttach;
import ru.beltabex.data.attach.GiftAttach;
import ru.beltabex.data.attach.ImageAttach;
import ru.beltabex.data.user.OtherUser;

/**
 * модель для сообщений в сообщениях(диалогах)
 */
@Table(name = "chat_message", id = "_id")
public class ChatMessage extends Model implements Serializable {

    /**
     * тип - исходящее сообщение
     */
    public static final int MESSAGE_TYPE_OUT = 1;

    /**
     * тип - входящее сообщение
     */
    public static final int MESSAGE_TYPE_IN = 0;

    // эти типы используются для получения сообщений с сервера
    public static final String MESSAGE_TYPE_IN_STR = "in";
    /**
     * initMessage compares only against the in string, so any other type value, this one included,
     * becomes MESSAGE_TYPE_OUT.
     */
    public static final String MESSAGE_TYPE_OUT_STR = "out";

    /**
     * пометка, что сообщение прочитанное
     */
    public static final int MESSAGE_READ_STATUS_READED = 0;
    /**
     * пометка, что сообщение не прочитано
     */
    public static final int MESSAGE_READ_STATUS_NOT_READED = 1;

    /**
     * {@link ru.beltabex.data.user.OtherUser}, к диалогу с которым относится это сообщение
     */
    @Column(name = "otherUser",
            index = true,
            uniqueGroups = {"otherUser_muid"},
            onDelete = Column.ForeignKeyAction.CASCADE,
            onUniqueConflicts = Column.ConflictAction.REPLACE
    )
    public OtherUser otherUser;

    /**
     * Код сообщения
     */
    @Column(name = "muid",
            uniqueGroups = {"otherUser_muid"},
            onUniqueConflicts = Column.ConflictAction.REPLACE
    )
    public long muid = -1;

    /**
     * Код сообщения
     */
    @Column(name = "mid",
            uniqueGroups = {"otherUser_muid"},
            onUniqueConflicts = Column.ConflictAction.REPLACE
    )
    public long mid = -1;

    /**
     * время создания сообщения в миллисекундах
     */
    @Column(name = "timestamp")
    public long timestamp = -1;

    /**
     * Тип сообщения: {@link #MESSAGE_TYPE_IN} или {@link #MESSAGE_TYPE_OUT}
     */
    @Column(name = "type",
            uniqueGroups = {"otherUser_muid"},
            onUniqueConflicts = Column.ConflictAction.REPLACE
    )
    public int type = -1;

    /**
     * параметр, показывающий прочитанное сообщение или нет
     */
    @Column(name = "isRead")
    public int isRead = MESSAGE_READ_STATUS_NOT_READED;

    /**
     * время сообщения в формате unix
     */
    @Column(name = "time")
    public String time = "";

    /**
     * No code in this class sets or reads date, so it keeps its empty default unless a caller
     * assigns it or a database load fills it.
     */
    @Column(name = "date")
    public String date = "";

    /**
     * текст сообщения
     */
    @Column(name = "message")
    public String message = "";

    /**
     * Working calendar for getRelativeTime only; it is not a column, and each call overwrites its
     * time, so its value between calls means nothing.
     */
    private Calendar calendar = Calendar.getInstance();


    /**
     * список вложений сообщения
     */
    public ArrayList<AbstractAttach> attachList = new ArrayList<AbstractAttach>();

    /**
     * Persisted flag that this class neither sets nor reads; it stays false unless a caller
     * assigns it or it is loaded.
     */
    @Column(name = "showRestrictions")
    public boolean showRestrictions = false;

    /**
     * id фото для отправки
     */
    @Column(name = "photoIdToUpload")
    public int photoIdToUpload = 0;

    /**
     * если true - это сообщение отправлено
     */
    @Column(name = "sent")
    public boolean sent;

    /**
     * Persisted alongside sent; nothing in this class changes either flag.
     */
    @Column(name = "sendInProgress")
    public boolean sendInProgress;

    /**
     * время последней попытки отправить сообщение
     */
    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;

    /**
     * Raw JSON of the embedded attachment object as received, kept so that initORM can rebuild
     * attachList after a load; on a new instance it is null until getAttach sets it.
     */
    @Column(name = "attachData")
    public String attachData;

    /**
     * Display labels read from the app's string resources each time an instance is created, so
     * construction needs ChocoApplication.getInstance to return the running application.
     */
    private String today = ChocoApplication.getInstance().getString(R.string.str_today);
    private String yesterday = ChocoApplication.getInstance().getString(R.string.str_yesterday);

    public ChatMessage() {
        super();
    }

    /**
     * Example: a message field holding the marker __object: followed by a JSON object whose
     * message is hi yields the text hi and an attachment built from that object. Every occurrence
     * of the marker is removed before parsing. If the remainder is not valid JSON, the exception
     * is printed and the raw text, marker included, becomes the message.
     */
    public ChocoResponse initMessage(JSONObject jsMessageObject) throws JSONException {
        String msg = jsMessageObject.optString("message");

        try {
            if (msg.contains("__object:")) {
                String objMsg = msg.replace("__object:", "");
                JSONObject obj = new JSONObject(objMsg);

                getAttach(obj);
                msg = obj.optString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // muid and mid both come from the server's id field, and a missing id leaves both at -1.
        this.muid = jsMessageObject.optLong("id", -1);
        this.mid = jsMessageObject.optLong("id", -1);

        try {
            // Any failure while parsing created falls back to the current time, so timestamp
            // always ends up set.
            Calendar createdDate = ChocoApplication.getCalendarFromISO(jsMessageObject.optString("created", ""));
            this.timestamp = createdDate.getTimeInMillis();
        } catch (Exception ex) {
            this.timestamp = System.currentTimeMillis();
        }

        // A missing type defaults to in; only the exact string in gives MESSAGE_TYPE_IN, and every
        // other value gives MESSAGE_TYPE_OUT.
        this.type = MESSAGE_TYPE_IN_STR.equals(jsMessageObject.optString("type", MESSAGE_TYPE_IN_STR)) ? ChatMessage.MESSAGE_TYPE_IN : ChatMessage.MESSAGE_TYPE_OUT;

        // Stores the timestamp in whole seconds as text, for example 1234567 ms gives 1234;
        // getRelativeTime multiplies it back by 1000, so sub-second precision is lost.
        this.time = String.valueOf(this.timestamp / 1000);

        // Html.fromHtml turns markup and entities into plain text, for example a &amp; b becomes a
        // & b.
        this.message = Html.fromHtml(msg).toString();

        // The returned ChocoResponse is newly created and carries nothing from the JSON.
        return new ChocoResponse();
    }

    /**
     * markAsReaded is not used; this behaves exactly like initMessage with its response discarded.
     */
    public void initLongPolMessage(JSONObject jsMessageObject, boolean markAsReaded) throws JSONException {
        initMessage(jsMessageObject);
    }

    /**
     * получаем дополнительные данные (изображения, подарки)
     */
    private void getAttach(JSONObject attachData) {
        // A null object leaves both attachData and attachList unchanged.
        if (attachData != null) {
            this.attachData = attachData.toString();
            initAttach(attachData);
        }
    }

    /**
     * Инициализация вложений для сообщений, полученных из БД
     */
    public void initORM() {
        // Null or empty attachData returns without touching attachList; invalid JSON is printed
        // and also leaves the list as it was, because parsing fails before initAttach can clear
        // it.
        if (attachData != null && attachData.length() > 0) {
            JSONObject data;
            try {
                data = new JSONObject(attachData);
                initAttach(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Получаем данные вложений из JSONObject
     */
    public void initAttach(JSONObject attach) {
        String imageUrl;
        // Clearing first means the list holds at most one attachment after the call, and a null
        // argument simply empties it.
        attachList.clear();

        if (attach != null) {
            String attachType = attach.optString("obj_type");
            AbstractAttach attachObj = null;

            // Any other attachment type adds nothing.
            if (AbstractAttach.detectAttachType(attachType) == AbstractAttach.ATTACH_TYPE_IMAGE) {

                // An image needs a non-empty template_url. When photo_id is present, only a
                // positive value creates the attachment, so 0 or a negative id yields none; when
                // photo_id is absent, the attachment is created without an id.
                imageUrl = attach.optString("template_url", "");
                if (imageUrl.length() > 0) {
                    if(attach.has("photo_id")){
                        int photoId = attach.optInt("photo_id", 0);
                        if(photoId > 0){
                            attachObj = new ImageAttach(imageUrl, photoId);
                        }
                    } else{
                        attachObj = new ImageAttach(imageUrl);
                    }

                    // is_hidden defaults to false when the key is absent.
                    if (attachObj != null) {
                        ((ImageAttach)attachObj).isHidden = attach.optBoolean("is_hidden", false);
                    }
                }

            } else if (AbstractAttach.detectAttachType(attachType) == AbstractAttach.ATTACH_TYPE_GIFT) {
                // A gift needs a non-empty src. With gift_id present, a non-empty message replaces
                // the first attachment with one that carries the comment, even when gift_id is
                // empty: gift_id empty with message thanks yields a gift with an empty id and the
                // comment thanks. Without gift_id, the id is empty and any message is ignored.
                imageUrl = attach.optString("src", "");
                if (imageUrl.length() > 0) {
                    if (attach.has("gift_id")) {
                        String giftId = attach.optString("gift_id", "");
                        if(!giftId.isEmpty()){
                            attachObj = new GiftAttach(giftId, imageUrl);
                        }

                        String giftComment = attach.optString("message", "");
                        if(!giftComment.isEmpty()){
                            attachObj = new GiftAttach(giftId, imageUrl, giftComment);
                        }
                    } else {
                        attachObj = new GiftAttach("", imageUrl);
                    }
                }
            }

            // Fields that fail the checks above leave attachObj null, so nothing is added and the
            // list stays empty.
            if (attachObj != null) {
                attachList.add(attachObj);
            }
        }
    }

    /**
     * Requires time to hold a whole number of seconds, as initMessage sets it; the default empty
     * string does not parse. The message's fields are read first, then the same calendar is set to
     * now and moved back one day for the yesterday test.
     */
    public String getRelativeTime(Context context) {
        long msgTime = Long.valueOf(time) * 1000;
        // Fields are taken in the calendar's default time zone, so the same message can show
        // different hours on devices in different zones.
        calendar.setTimeInMillis(msgTime);
        int dayM = calendar.get(Calendar.DAY_OF_YEAR);
        int yearM = calendar.get(Calendar.YEAR);
        int hourM = calendar.get(Calendar.HOUR_OF_DAY);
        int minuteM = calendar.get(Calendar.MINUTE);
        // Calendar.MONTH counts from 0, so 1 is added to print months as 01 to 12.
        int monthM = calendar.get(Calendar.MONTH) + 1;
        int dayMonthM = calendar.get(Calendar.DAY_OF_MONTH);
        String result = "";

        long currTime = System.currentTimeMillis();

        calendar.setTimeInMillis(currTime);
        int day = calendar.get(Calendar.DAY_OF_YEAR);
        int year = calendar.get(Calendar.YEAR);
        // Today's fields are read before this shift; after it the calendar stands for yesterday,
        // and comparing both year and day of year keeps the test right across a year boundary.
        calendar.add(Calendar.DAY_OF_YEAR, -1);

        if (year == yearM && day == dayM) {
            result = String.format("%s, %02d:%02d", today, hourM, minuteM);
        } else if (calendar.get(Calendar.YEAR) == yearM && calendar.get(Calendar.DAY_OF_YEAR) == dayM) { // вчера
            result = String.format("%s, %02d:%02d", yesterday, hourM, minuteM);
        } else if (year == yearM) { // в течение года
            // Within the current year the result is day.month, hour:minute with each field
            // zero-padded, for example day 5, month 3 at 9:07 gives 05.03, 09:07; older messages
            // also get the year after the month.
            result = String.format("%02d.%02d, %02d:%02d", dayMonthM, monthM, hourM, minuteM);
        } else {
            result = String.format("%02d.%02d.%d, %02d:%02d", dayMonthM, monthM, yearM, hourM, minuteM);
        }
        return result;
    }

}
