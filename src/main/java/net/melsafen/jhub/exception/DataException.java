/*
 * Marker JHubException subtype; its implicit constructor leaves message and cause unset.
 */
package net.melsafen.jhub.exception;

public class DataException extends JHubException { }
