/*
 * Holds one history entry as plain strings: a type, an id, the raw message, a readable time and,
 * for error entries, the three parts of a report mail. Each setter stores its argument as given,
 * so a null passed in replaces the "" default.
 */
package com.selronix.smartcontrol.model;

import java.io.Serializable;

/**
 * One activity of the history lists. Error rows carry the report mail's address, subject and
 * body. Strings start as "".
 */
public class HistoryModel implements Serializable {

    /**
     * Defaults of "" let callers show or compare a field that the parsed data never set.
     */
    private String type = "", id = "", raw_msg = "", human_time = "", mail_email = "", mail_body = "", mail_subject = "";

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * The id can be set but has no getter, so no other class reads it back.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setRaw_msg(String raw_msg) {
        this.raw_msg = raw_msg;
    }

    public String getRaw_msg() {
        return raw_msg;
    }

    public void setHuman_time(String human_time) {
        this.human_time = human_time;
    }

    public String getHuman_time() {
        return human_time;
    }

    public void setMail_email(String mail_email) {
        this.mail_email = mail_email;
    }

    public String getMail_email() {
        return mail_email;
    }

    public void setMail_body(String mail_body) {
        this.mail_body = mail_body;
    }

    public String getMail_body() {
        return mail_body;
    }

    public void setMail_subject(String mail_subject) {
        this.mail_subject = mail_subject;
    }

    public String getMail_subject() {
        return mail_subject;
    }
}
