// Stand-in for the QuickBlox chat SDK.
package com.quickblox.users.model;

import com.quickblox.core.helper.StringifyArrayList;

/**
 * A chat user. Tags are never null.
 */
public class QBUser {

    private Integer id;
    private String login;
    private String password;
    private String oldPassword;
    private String fullName;
    private StringifyArrayList<String> tags = new StringifyArrayList<String>();

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getOldPassword() {
        return oldPassword;
    }

    /**
     * Needed by an update that changes the password.
     */
    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public StringifyArrayList<String> getTags() {
        return tags;
    }

    public void setTags(StringifyArrayList<String> tags) {
        this.tags = tags;
    }

    /**
     * Copies what the server holds (id, login, full name, tags) into user, which keeps its passwords.
     */
    public void copyFieldsTo(QBUser user) {
        user.id = id;
        user.login = login;
        user.fullName = fullName;
        user.tags = new StringifyArrayList<String>(tags);
    }
}
