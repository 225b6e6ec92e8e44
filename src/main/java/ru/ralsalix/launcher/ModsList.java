/*
 * Tags servers with game modes by matching keywords against the lower-cased MOTD text and plugin
 * names of a ServerRow. Each constant carries a display name, words that make it apply and,
 * optionally, words that rule it out. byName maps a display name back to its constant.
 */
package ru.ralsalix.launcher;

import java.util.HashMap;
import java.util.function.Function;

import ru.ralsalix.launcher.controllers.serverrowcontent.ServerRow;

public enum ModsList
{
    SKYWARS("SkyWars", new String[]{"skywars"}),
    SKYBLOCK("SkyBlock", new String[]{"skyblock"}),
    BEDWARS("BedWars", new String[]{"bedwars"}),
    CLANS("Кланы", new String[]{"clan", "factions", "клан"}),
    HUNGERGAMES("HungerGames", new String[]{"hungergames", "голодные игры", "hunger games"}),
    JOBS("Работы", new String[]{"jobs", "mcjobs", "работ"}),
    MARRY("Свадьбы", new String[]{"marry", "marri"}),
    DUPE("Дюп", new String[]{"dupe", "дюп"}, new String[]{"без дюпа", "nodupe", "dupefixer", "antidupe"}),
    MAGICWARS("MagicWars", new String[]{"magicwars"}),
    BUILDBATTLE("BuildBattle", new String[]{"buildbattle"}),
    SPLEEF("Spleef", new String[]{"spleef", "сплиф"}),
    PAITBALL("Painball", new String[]{"paintball"}),
    DRUGS("Наркотики", new String[]{"drugs", "наркотик"}),
    MOBARENA("MobArena", new String[]{"мобарена", "mobarena", "моб-арена"}),
    PARKOUR("Паркур", new String[]{"parkour", "паркур"}),
    MCMMO("mcMMO", new String[]{"mcmmo"}),    
    TNTRUN("TNTRun", new String[]{"tntrun"}),
    TOWNY("Towny", new String[]{"towny"});

    private static final HashMap<String, ModsList> byName = new HashMap<>();
    
    /**
     * Runs after every constant is built, so values() is complete. The key is the display name, so
     * byName("Кланы") returns CLANS while byName("CLANS") returns null.
     */
    static
    {
        for (ModsList entry : ModsList.values())
            byName.put(entry.getModName(), entry);
    }
    
    private final String modName;
    private final String[] includingWords, excludingWords;
    private final Function<ServerRow, Boolean> extra;
    
    ModsList(String name, String[] including, String[] excluding, Function<ServerRow, Boolean> extra)
    {
        modName = name;
        // Null word arrays become empty ones, so the length checks in isApplicable need no null
        // test.
        includingWords = (including != null) ? including : new String[0];
        excludingWords = (excluding != null) ? excluding : new String[0];
        this.extra = extra;
    }
    
    ModsList(String name, String[] including, String[] excluding)
    {
        this(name, including, excluding, null);
    }
    
    ModsList(String name, String[] including)
    {
        this(name, including, null);
    }
    
    public String getModName()
    {
        return modName;
    }
    
    public boolean isApplicable(ServerRow server)
    {
        boolean applicable = false;
        // A custom check, when present, decides alone and the word lists are ignored.
        if (extra != null)
            return extra.apply(server);
        
        // With no including words the result stays false, so excluding words alone never make a
        // mode apply. For DUPE, a MOTD of "Dupe server без дюпа" contains "dupe" but also "без
        // дюпа", so the result is false.
        if (includingWords.length > 0)
            applicable = isAnyContainsInServer(includingWords, server);
        
        if (excludingWords.length > 0)
            applicable = !isAnyContainsInServer(excludingWords, server) && applicable;
        
        return applicable;
    }

    private boolean isAnyContainsInServer(String[] array, ServerRow server)
    {
        // Only the server text is lower-cased, not the words, so a word must be written in lower
        // case to ever match. The MOTD is checked first, then each plugin name, and the first hit
        // returns true.
        String motdLowerCase = server.getMotdText().toLowerCase();
        for (String word : array)
        {
            if (motdLowerCase.contains(word))
                return true;
        }
        
        for (String plugin : server.getPlugins())
        {
            for (String word : array)
            {
                if (plugin.toLowerCase().contains(word))
                    return true;
            }
        }
        return false;
    }
    
    public static ModsList byName(String name)
    {
        return byName.get(name);
    }
}
