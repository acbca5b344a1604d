package net.melsafen.jhub.json;

public class SonUpdateQuery extends SonSuccess {
}
