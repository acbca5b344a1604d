package net.melsafen.jhub.service;

/** The app's file storage as callers reach it: statically (FileStorage) or as an instance (fileStorage). */
public class ObbFileHelper {

    public static class FileStorage extends net.melsafen.jhub.service.FileStorage {
    }

    public static final FileStorage fileStorage = new FileStorage();
}
