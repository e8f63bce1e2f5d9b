/*
 * Holds one product's listing data: title, image, several price strings, product and QR-code
 * links, a channel number and a page number, filled from a JSON object by parseJson. Because it
 * implements Serializable and every field is a String or an int, the whole object can be written
 * with default Java serialization.
 */
package com.bellerio.fangsgou.Model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 商品信息类
 */

public class GoodsInfo implements Serializable {
    private String id;
    private String title;
    private String thumb;
    private String price;
    private String productUrl;
    private String qrcodeUrl;
    /**
     * remark is not read by parseJson; it keeps its empty default unless setRemark is called.
     */
    private String remark;
    private String qprice;
    private String fprice;
    /**
     * Channel number from optInt; 0 when the key is absent or not numeric.
     */
    private int channel;
    private String regimentation;
    /**
     * Page number from optInt, with the same 0 fallback as channel.
     */
    private int page;
    private String category;
    private String cname;

    /**
     * Every String gets empty text and both ints 0, so a new object has no null field even before
     * parseJson runs.
     */
    public GoodsInfo() {
        id = "";
        title = "";
        thumb = "";
        price = "";
        productUrl = "";
        qrcodeUrl = "";
        remark = "";
        qprice = "";
        fprice = "";
        regimentation = "";
        channel = 0;
        page = 0;
        category = "";
        cname = "";
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Reads thirteen keys: channel and page through optInt, the other eleven as text through
     * optString; product_url and qrcode_url map to productUrl and qrcodeUrl. A missing key leaves
     * empty text or 0 and overwrites any earlier value.
     */
    public void parseJson(JSONObject jo) {
        setId(jo.optString("id"));
        setTitle(jo.optString("title"));
        setThumb(jo.optString("thumb"));
        setProductUrl(jo.optString("product_url"));
        setQrcodeUrl(jo.optString("qrcode_url"));
        setPrice(jo.optString("price"));
        setQprice(jo.optString("qprice"));
        setFprice(jo.optString("fprice"));
        setChannel(jo.optInt("channel"));
        setPage(jo.optInt("page"));
        setCategory(jo.optString("category"));
        setRegimentation(jo.optString("regimentation"));
        setCname(jo.optString("cname"));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getProductUrl() {
        return productUrl;
    }

    public void setProductUrl(String productUrl) {
        this.productUrl = productUrl;
    }

    public String getQrcodeUrl() {
        return qrcodeUrl;
    }

    public void setQrcodeUrl(String qrcodeUrl) {
        this.qrcodeUrl = qrcodeUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getQprice() {
        return qprice;
    }

    public void setQprice(String qprice) {
        this.qprice = qprice;
    }

    public String getFprice() {
        return fprice;
    }

    public void setFprice(String fprice) {
        this.fprice = fprice;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public String getRegimentation() {
        return regimentation;
    }

    public void setRegimentation(String regimentation) {
        this.regimentation = regimentation;
    }

    public void setCname(String cname) {
        this.cname = cname;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
