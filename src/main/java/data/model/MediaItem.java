package data.model;

import java.io.Serializable;

public class MediaItem implements Serializable {

    private String productId;
    private String price;
    private boolean purchased;
    private String token = "";
    private String title;
    private String description;

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPurchased(boolean purchased) {
        this.purchased = purchased;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isPurchased() {
        return purchased;
    }

    @Override
    public String toString() {
        return "@@@@@@@@ "+ title;
    }
}
