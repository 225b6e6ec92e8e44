/*
 * Holds the launcher's saved settings, account tokens and server lists as one object that Gson
 * reads from JSON and writes back. No field has an initializer, so anything absent from the file
 * stays null. Each getter with a default fills its field on first read, so that value is also
 * written out on the next save. List and map fields are created on first addition, while the is,
 * remove and clear methods treat a missing collection as empty instead of creating it.
 */
package ru.ralsalix.launcher;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.UUID;

import ru.ralsalix.launcher.mojang.serialisation.Profile;

public class Configuration 
{
    private String playername;
    private String clientToken;
    private String accessToken;
    
    private Profile profile;
    private String xms; // default value: 768
    private String xmx; // default value: 768
    private String jvmArguments;
    private String windowWidth; // default value: 854
    private String windowHeight; // default value: 480
    /**
     * Maps a server string to the version recorded for it; a second update for the same server
     * replaces the first.
     */
    private LinkedTreeMap<String, String> versionCache;
    
    private ArrayList<String> favorite;
    private ArrayList<String> history;
    private boolean fullscreen;

    
    public String getPlayername() 
    {
        if (playername == null)
            playername = "";
        return playername;
    }

    public void setPlayername(String playername) 
    {
        this.playername = playername;
    }

    public String getClientToken() 
    {
        // Generated once and then kept, so the same client token is sent on every later request
        // and, after a save, across runs.
        if (clientToken == null)
            clientToken = UUID.randomUUID().toString();
        return clientToken;
    }

    public String getAccessToken() 
    {
        // With no stored token a random one is created and kept; after setAccessToken(null) the
        // next read creates a new one.
        if (accessToken == null)
            accessToken = UUID.randomUUID().toString();
        return accessToken;
    }
    
    public void setAccessToken(String token)
    {
        accessToken = token;
    }

    public Profile getProfile() 
    {
        return profile;
    }

    public void setProfile(Profile profile) 
    {
        this.profile = profile;
    }

    public String getXms() 
    {
        if (xms == null)
            xms = "768";
        // Stripped again on read because a loaded file may still hold a suffixed value: "1024M" is
        // returned as "1024". Only the letter M is removed, so "2G" comes back unchanged.
        return xms.replace("M", "");
    }

    public void setXms(String xms) 
    {
        // The argument must not be null; a value such as "512M" is stored as "512".
        this.xms = xms.replace("M", "");
    }

    public String getXmx() 
    {
        if (xmx == null)
            xmx = "768";
        return xmx.replace("M", "");
    }

    public void setXmx(String xmx) 
    {
        this.xmx = xmx.replace("M", "");
    }

    public String getJvmArguments() 
    {
        if (jvmArguments == null)
            jvmArguments = "";
        return jvmArguments;
    }

    public void setJvmArguments(String jvmArguments) 
    {
        this.jvmArguments = jvmArguments;
    }

    public ArrayList<String> getFavorite() 
    {
        if (favorite == null)
            favorite = new ArrayList<>();
        return favorite;
    }
    
    public boolean isFavorite(String server) 
    {
        if (favorite == null)
            return false;
        return favorite.contains(server);
    }

    public void addFavorite(String server) 
    {
        if (favorite == null)
            favorite = new ArrayList<>();
        // Adding the same server twice stores it twice, since nothing here checks for duplicates.
        favorite.add(server);
    }
    
    public void removeFavorite(String server) 
    {
        if (favorite == null)
            return;
        // List.remove drops only the first equal entry.
        favorite.remove(server);
    }

    public ArrayList<String> getHistory() 
    {
        if (history == null)
            history = new ArrayList<>();
        return history;
    }
    
    public boolean isInHistory(String server) 
    {
        if (history == null)
            return false;
        return history.contains(server);
    }

    public void addToHistory(String server) 
    {
        if (history == null)
            history = new ArrayList<>();
        // Appends in call order with no duplicate check; callers that need unique entries check
        // isInHistory first.
        history.add(server);
    }

    public String getWindowWidth() 
    {
        if (windowWidth == null)
            windowWidth = "854";
        return windowWidth;
    }

    public void setWindowWidth(String windowWidth)
    {
        this.windowWidth = windowWidth;
    }

    public String getWindowHeight() 
    {
        if (windowHeight == null)
            windowHeight = "480";
        return windowHeight;
    }
    
    public void setWindowHeight(String windowHeight)
    {
        this.windowHeight = windowHeight;
    }
    
    public void cleanHistory()
    {
        if (history == null)
            return;
        history.clear();
    }
    
    public void clearFavorite()
    {
        if (favorite == null)
            return;
        favorite.clear();
    }

    public boolean isFullscreen() 
    {
        return fullscreen;
    }

    public void setFullscreen(boolean fs) 
    {
        fullscreen = fs;
    }

    public String getVersionForServer(String server)
    {
        // Returns null both when nothing is stored at all and when this server has no entry.
        if (versionCache == null || versionCache.isEmpty())
            return null;
        
        return versionCache.get(server);
    }
    
    public void updateVersionForServer(String server, String version)
    {
        if (versionCache == null)
            versionCache = new LinkedTreeMap<>();
        versionCache.put(server, version);
    }
}
