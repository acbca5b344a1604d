/*
 * Holds one parsed server response: a list of items of type G, plus a message, count, status,
 * success and cached flags, and an optional account. It only stores values through getters and
 * setters and has no logic.
 */
package net.melsafen.jhub.util;

import java.util.List;

import net.melsafen.jhub.json.SonAccount;

public class ApiResponse<G> {
    private Boolean cached;
    private List<G> items;
    private String message;
    private Integer count;
    /**
     * The only primitive field: it reads 0 until set, while the boxed fields read null.
     */
    private int status;
    private Boolean success;
    private SonAccount account;

    public Boolean getCached() {
        return cached;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCached(Boolean cached) {
        this.cached = cached;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setItems(List<G> items) {
        this.items = items;
    }

    public void setAccount(SonAccount account) {
        this.account = account;
    }

    public int getStatus() {
        return status;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public List<G> getItems() {
        return items;
    }

    public Integer getCount() {
        return count;
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public SonAccount getAccount() {
        return account;
    }
}
