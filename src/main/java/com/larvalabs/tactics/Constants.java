/*
 * Gathers shared game data: view size, settings keys, campaign and quick-play map resources, sound
 * resources, guide and help text, and a fade bitmap and dialog font. All of it is static, so other
 * classes read it directly. The bitmap and font are built when the class initializes, which ties
 * that moment to the Resources held in Tactics.res. Several arrays are public and not final, so
 * other code can reassign them.
 */
package com.larvalabs.tactics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;

public class Constants {

    /**
     * Both dimensions are compile-time constants, so javac copies them into the code that reads
     * them and reading them does not initialize this class.
     */
    public static final int VIEW_WIDTH = 12;
    public static final int VIEW_HEIGHT = 8;

    /**
     * These strings serve as storage keys. Changing one leaves any value saved under the old key
     * unread, so existing saves or settings would seem lost.
     */
    public static final String SETTING_SAVEGAME = "BFM";
    public static final String PREFS_NAME = "B4MSettings";
    public static final String SETTING_HAVE_SHOWN_HELP = "ShownHelp";
    public static final String SETTING_FULLSCREEN = "fullScreenOn";
    public static final String SETTING_MUSIC = "msuicOn";
    public static final String SETTING_SOUNDS = "soundsOn";
    public static final String SETTING_COMBAT_ANIM_ON = "combatAnimOn";
    public static final String SETTING_STOPSLEEP_ON = "stopSleepOn";
    public static final String SETTING_CAMPAIGN_LEVEL = "campaignLevel";

    /**
     * Being static final booleans with literal values, any if branch testing them is resolved at
     * compile time.
     */
    public static final boolean QVGA = true;
    public static final boolean NEXTGEN = true;

    /**
     * Twelve map resources whose array order fixes their index positions; inserting or removing
     * one shifts every later index.
     */
    public static final int[] MAP_REFS_CAMPAIGN = new int[]{
        R.raw.campaign1,
        R.raw.campaign2,
        R.raw.campaign3,
        R.raw.campaign4,
        R.raw.campaign5,
        R.raw.campaign6,
        R.raw.campaign6b,
        R.raw.campaign7,
        R.raw.campaign8,
        R.raw.campaign9,
        R.raw.campaign9b,
        R.raw.finalbattle
    };

    /**
     * Six map resources, held apart from the campaign list and indexed the same way by position.
     */
    public static final int[] MAP_REFS = new int[] {
        R.raw.quick1vs2,
        R.raw.quickislands,
        R.raw.quickadesert,
        R.raw.quickcenter,
        R.raw.outpost,
        R.raw.steepascent
    };

    /**
     * Decoded during class initialization, which the first use of any member that is not a
     * compile-time constant sets off, such as this bitmap or one of the arrays. Tactics.res must
     * already hold usable Resources by then, or initialization fails and the class stays unusable.
     */
    public static final Bitmap IMG_FADE = BitmapFactory.decodeResource(Tactics.res, R.drawable.fade3);

    /**
     * Style 0 is Typeface.NORMAL, so this is the default typeface with no bold or italic.
     */
    public static final Typeface DIALOG_FONT = Typeface.create(Typeface.DEFAULT, 0);

    /**
     * Both victory strings are compile-time constants; VICTORYALL_TEXT uses \n\n to break
     * paragraphs in the displayed message.
     */
    public static final String VICTORY_TEXT = "Congratulations, you have beaten this map! You can now proceed to the next map in the Campaign!";
    public static final String VICTORYALL_TEXT = "Congratulations!\n\nYou have defeated all of your opponents and have won the Battle for Mars!\n\nAll maps are now unlocked for you to play at any time.";

    /**
     * Seventeen unit descriptions kept in array order, so a reader indexing it by position must
     * follow that order. The array is not final, so the reference can be replaced at run time.
     */
    public static String UnitGuideText[] = {
            "The Basic Soldier can move on any land terrain and is effective against other soldiers, but terrible against bots. It can also capture buildings.",
            "The Elite Soldier carries heavier weapons than the regular soldier. This makes him more effective against bots and he can even shoot at spaceships. He is not as effective against other soldiers, but he can still capture buildings.",
            "This light-weight and fast-moving bot is extremely effective against soldiers, but fares very poorly against other bots.",
            "This bot is designed to quickly transport up to two soldiers across land. Move soldiers on to the TransBot to load them in.",
            "This bot has heavy guns that are effective against other bots, and reasonably effective against soldiers. It moves fairly quickly on its long legs.",
            "This bot has a powerful range attack. It can't attack units next to it, but it can bombard bots, boats and soldiers that are up to 3 squares away.",
            "This is the largest bot ever built. It is devastating to both bots and soldiers. It does not move very quickly, however.",
            "This bot launches long-range rocket attacks. Soldiers, boats and especially bots take massive damage at a range of up to 5 squares away.",
            "This special-purpose bot's lasers are deadly against spaceships at a range of up to 4 squares away. Its laser weapon systems can also target boats, but not as effectively.",
            "The TechBot has no weapons, but can repair damaged units for up to 2 points at a time. It is amphibious-- it can drive on any kind of terrain including water. It can also tow a soldier or a robot along with it, making it a great utility bot.",
            "The Cargo Boat has no weapons, but can haul up to 3 soldiers or bots at a time.",
            "This fast-moving boat is equipped with torpedo bays that are devastating against other boats. It cannot attack any other unit types.",
            "The Gun Boat has versatile ranged weapons systems that are very effective against bots, and somewhat effective against soldiers and other boats.",
            "This enormous ship shoots long-ranged missiles that can devastate land-based targets. It cannot target other boats, so it should be accompanied by an escort ship if it is to survive long on the open seas.",
            "This small and speedy spaceship is designed to hunt down and destroy other spacecraft. It cannot target any other unit types.",
            "The Battle Pod is the most versatile of all units. It can fly over any terrain and target any kind of unit. It is especially effective against bots.",
            "This enormous flying citadel can house up to 4 ground-based units. It also has a devastating set of ranged weapons that can target soldiers, bots and boats."
    };


    /**
     * A constant expression, since two literals joined with + are folded into one string at
     * compile time.
     */
    public static final String VICTORY_TEXT_LITE = "Congratulations, you have beaten this map! Check the market for the full version of the game, it includes " +
    "boats, spaceships, 15 more maps, each one 4 times bigger than this map and with up to 3 computer opponents!\n";

    /**
     * Six building descriptions in the same order as Building.NAMES and Building.GUIDE_BITMAP_IDS
     * (command, city, factory, navy, spaceport, research), so an index valid for one is valid for
     * the others.
     */
    public static String BuildingGuideText[] = {
            "The Command Center is where you broadcast your orders to your troops. If you lose this building, you lose the game. If you take over all your enemies Command Centers, then you win! The Command Center has a very high defence rating, so it is hard to destroy units that occupy it.",
            "Cities provide funds for your army and defensive shelters for your units.",
            "Bots and Soldiers units are constructed at Factories.",
            "Boats are constructed and repaired at the Navy Yard.",
            "The Spaceport is where spaceship units are constructed.",
            "Research Centers provide improved technology that increase the defence rating of all your units. It is very important to have the upper hand in research if you are to triumph over your enemies!"
    };

    /**
     * Fourteen raw resource ids, the kind GameSounds.playSound passes to MediaPlayer.create, and
     * the array type matches GameSounds.loadSounds. A sound is chosen by its position here, so
     * reordering changes which sound a given index plays.
     */
    public static int[] sounds = {
            R.raw.gunshots1,
            R.raw.explosion1,
            R.raw.build1shorter,
            R.raw.footsteps1,
            R.raw.rocket,
            R.raw.laser1,
            R.raw.tankshot1,
            R.raw.robotmove,
            R.raw.boat2, // boat
            R.raw.spaceshipmove,
            R.raw.boos1,
            R.raw.cheer1,
            R.raw.load,
            R.raw.yourturn
    };


    /**
     * Built only from literals joined with +, so it is one compile-time constant string. Sections
     * are split by blank lines made with \n\n, with a heading line before each.
     */
    public static final String HELP_TEXT  = "" +
            "It's the year 2152 and there is an all-out battle for control of the planet Mars! " +
            "In this game you will control the Earthling forces in their battles against other planetary armies. You will need tactical skills and savvy, so read on!\n" +
            "\n" +
            "Game Modes\n" +
            "\n" +
            "In the main menu, you can choose 'Quick Game' to choose a map and begin playing. Or, you can choose 'Campaign' to move through the " +
            "sequence of campaign maps that lead to ultimate victory. In either case, choose a map, and the game will begin.\n" +
            "\n" +
            "The Map\n" +
            "\n" +
            "When playing, you will be moving your cursor around a map. A black box in the bottom corner of the screen will show you convenient " +
            "information about the square your cursor is on. When your cursor is on a unit (such as a soldier, or a bot), you can press \uF023 to " +
            "get complete information about the unit.\n" +
            "\n" +
            "Building Units\n" +
            "\n" +
            "At the beginning of the game, you will have no units in your army. The cursor will begin on your Command Center building. Move " +
            "around with \uF00A until you find your 'Factory' building. Press \uF00A to pull up the menu of units you can build, then select " +
            "the unit you would like (and can afford). You can only build one unit per factory per turn. Each turn your buildings earn you money, so you can " +
            "stockpile cash to build expensive and powerful units. Eventually you will discover new buildings that can build units, so watch out for these!\n" +
            "\n" +
            "Ending Your Turn\n" +
            "\n" +
            "The units that you build on the first turn cannot move until the next turn. So, just press \uF00A anywhere on the map to pull up the game " +
            "menu and choose 'End Turn'.\n" +
            "\n" +
            "Moving Units\n" +
            "\n" +
            "During your next turns, you can move units by pressing \uF00A while the cursor is over them. The map highlights the squares to which you can move " +
            "the unit. Press \uF00A again once you are satisfied with the location. To complete the move, choose 'Hold' from the menu that comes up. " +
            "If you make a mistake, press \uF005 or \uF00F before selecting 'Hold' and you can change your move or even cancel it by pressing \uF005 or \uF00F again.\n" +
            "\n" +
            "Attacking\n" +
            "\n" +
            "When you move a unit beside an enemy, it can often attack that enemy. The menu that comes up after your move will include an 'Attack' " +
            "option. Choose this, and then confirm the target by pressing \uF00A. You will see the combat take place. After combat, your unit " +
            "may show that it is damaged by displaying a small number on top of it. This number ranges from 1 to 9. A value of 1 means the unit is " +
            "almost wiped out, and a value of 9 means that the unit is barely damaged. If you send a unit back to one of your buildings, it will heal " +
            "2 points every turn.\n" +
            "\n" +
            "Capturing Buildings\n" +
            "\n" +
            "Red buildings belong to you, but other buildings belong to your enemy, or may be unowned. Your soldier units can capture buildings for your army. To do this, " +
            "move your soldier on to the building. A menu option to capture the building will appear. Be careful-- enemy soldiers can capture " +
            "your buildings too!\n" +
            "\n" +
            "Special Units\n" +
            "\n" +
            "Some units do not attack neighboring enemies, but instead have range attacks. These units cannot move and attack on the same turn-- they can only attack when they don't move. " +
            "To see what their range of attack is, press \uF023 while the cursor is over the unit. Other units do not attack at all, but can transport other units. Move units on to these " +
            "transports and a menu option to load the unit will appear. This can be useful for moving units quickly or across terrain they otherwise could not cross. When you move a transport that is carrying a unit, " +
            "an option to unload the unit will appear if it is able.\n" +
            "\n" +
            "Winning and Losing\n" +
            "\n" +
            "Your goal is to capture the Command building of your enemy (or enemies) while avoiding having your Command building captured. Be sure " +
            "to defend your base carefully as the enemy armies will try to sneak in!\n" +
            "\n" +
            "Strategies\n" +
            "\n" +
            "Below are some simple strategic tips to get you started:\n" +
            " - Capture any buildings you can early. The more buildings you have, the more money you will earn to build your army.\n" +
            " - Look at the stats of the units (by pressing \uF023 while the cursor is over them) and try to get match-ups that will favor your unit.\n" +
            " - Keep your range units protected from direct attack by having some regular units stand in front of them.\n" +
            " - Try to block bridges and other bottlenecks to keep the enemy from swarming your base.\n" +
            "\n" +
            "Good luck and enjoy Battle for Mars!";

    /**
     * Unlike most of the text here this field is not final, so any class can reassign it.
     */
    public static String Abouttext = "By Example Studio, Ltd.\nAlex Sample\nSam Placeholder\nsupport@studio.example";
}
