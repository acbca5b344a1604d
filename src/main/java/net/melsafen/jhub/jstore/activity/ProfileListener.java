package net.melsafen.jhub.jstore.activity;

/**
 * Marks a screen that lists or shows accounts' profiles (the account list and another user's
 * profile).
 */
public interface ProfileListener {
}
