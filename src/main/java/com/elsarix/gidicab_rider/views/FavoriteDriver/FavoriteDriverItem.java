/*
 * Holds one favourite driver's name, cab type, cab number, mobile number and profile picture URL.
 * The values are set only in the constructor, filled from the server reply in
 * FavoriteDriverActivity and read by the adapter when a row is bound.
 */
package com.elsarix.gidicab_rider.views.FavoriteDriver;

class FavoriteDriverItem {

    private String name;
    private String cabType;
    private String cabNo;
    private String mobile;
    private String imageUrl;

    public FavoriteDriverItem(String name, String cabType, String cabNo, String mobile, String imageUrl) {
        this.name = name;
        this.cabType = cabType;
        this.cabNo = cabNo;
        this.mobile = mobile;
        this.imageUrl = imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getCabType() {
        return cabType;
    }

    public String getCabNo() {
        return cabNo;
    }

    public String getMobile() {
        return mobile;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
