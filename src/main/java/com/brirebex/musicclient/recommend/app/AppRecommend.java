/*
 * Holds one recommended app: its int id and string fields for name, description, icon, three
 * picture URLs, download URL, package name and size. The accessor names differ from the field
 * names: setName stores appName and setPackage stores pck_name. Equality and hashing look only at
 * appName, so two records with the same name but different ids or URLs count as equal.
 */
package com.brirebex.musicclient.recommend.app;

import java.io.Serializable;

public class AppRecommend implements Serializable {

    private static final long serialVersionUID = 1L;

    
    /**
     * Starts at 0 until setId is called, and plays no part in equals or hashCode.
     */
    private int id = 0;  
    
    private String appName;
    
    
    
    private String appDesc;
    
    
    
    private String iconUrl;
    
    private String pic1Url;
    private String pic2Url;
    private String pic3Url;
    
    private String downloadUrl;
    
    private String pck_name;
    
    /**
     * Kept as whatever string the caller sets, with no parsing, so its format is up to the source
     * of the data.
     */
    private String size;
    
    
    public void setId(int id) {
        this.id = id;
    }
    
    public int getId() {
        return this.id;
    }
   
    
    public void setName(String name) {
        this.appName = name;
    }
    
    public String getName() {
        return this.appName;
    }
    
    public void setIcon(String imageUrl) {
        this.iconUrl = imageUrl;
    }
    
    public String getIcon() {
        return this.iconUrl;
    }
    
    public void setDownload(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }
    
    public String getDownload() {
        return this.downloadUrl;
    }
    
    public void setPic1(String imageUrl) {
        this.pic1Url = imageUrl;
    }
    
    public String getPic1() {
        return this.pic1Url;
    }

    public void setPic2(String imageUrl) {
        this.pic2Url = imageUrl;
    }
    
    public String getPic2() {
        return this.pic2Url;
    }

    public void setPic3(String imageUrl) {
        this.pic3Url = imageUrl;
    }
    
    public String getPic3() {
        return this.pic3Url;
    }

    public void setDesc(String description) {
        this.appDesc = description;
    }
    
    public String getDesc() { 
        return this.appDesc;
    }
    
    public void setPackage(String packageName) {
    	this.pck_name = packageName;
    }
    
    public String getPackage() {
    	return this.pck_name;
    }
    
    public void setSize(String fileSize) {
    	this.size = fileSize;
    }
    
    public String getSize() {
    	return this.size;
    }
    
    /**
     * Uses appName alone so it stays consistent with equals; a null name gives 31 * 1 + 0 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((appName == null) ? 0 : appName.hashCode());
        return result;
    }

    /**
     * The getClass comparison means an instance of a subclass never equals a plain AppRecommend,
     * even with the same name. Two null names compare equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AppRecommend other = (AppRecommend) obj;
        if (appName == null) {
            if (other.appName != null)
                return false;
        } else if (!appName.equals(other.appName))
            return false;
        return true;
    }
}
