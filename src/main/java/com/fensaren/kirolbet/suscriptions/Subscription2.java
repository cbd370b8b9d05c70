package com.fensaren.kirolbet.suscriptions;

public class Subscription2 {

    private String name;
    private String message;
    private Long timestamp;
    private String url;
    private int count;

    public Subscription2(String nombre, String url, long timestamp, String message, int count) {
        this.name = nombre;
        this.count = count;
        this.timestamp = timestamp;
        this.url = url;
        this.message = message;
    }

    /**
     * The timestamp arrives as a primitive long, so the boxed field is never null and unboxing it
     * here cannot throw.
     */
    public long getTimestamp() {
        return timestamp;
    }
    public String getMessage() {
        return message;
    }
    public String getName() {
        return name;
    }
    public int getCount() {
        return count;
    }
    public String getUrl() {
        return url;
    }
}
