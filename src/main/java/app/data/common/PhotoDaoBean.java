package app.data.common;

/** One saved scan (a row of the photo table): its pages are a JSON list of file paths. */
public class PhotoDaoBean {
    /**
     * Read through getPending, not isPending, so callers must use that getter name.
     */
    private boolean pending;
    private String photoName;
    private long time;
    private int status;
    private int contentType;
    private String cardType;
    /**
     * The pages as one JSON string of file paths, not as a list.
     */
    private String images;

    public boolean getPending() { return pending; }
    public void setPending(boolean pending) { this.pending = pending; }
    public String getPhotoName() { return photoName; }
    public void setPhotoName(String photoName) { this.photoName = photoName; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public int getContentType() { return contentType; }
    public void setContentType(int contentType) { this.contentType = contentType; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getImages() { return images; }
    public void setImages(String images) { this.images = images; }

    // The same fields under the names the translation save uses (SaveData).
    public void setFlag(boolean flag) { setPending(flag); }
    /**
     * Each alias writes the same field as its primary setter, so the two names can never hold
     * different values.
     */
    public void setTitle(String title) { setPhotoName(title); }
    public void setMode(int mode) { setStatus(mode); }
    public void setType(int type) { setContentType(type); }
}
