package com.jalrorel.game.artofwar2.engine;

public final class GameController {
    static final byte SCREEN_HELP;
    static final byte SCREEN_MESSAGE;
    static final byte SCREEN_OPTIONS;
    static final byte DIALOG_ICON;
    private static final byte[] campaignCompleted;
    private static final byte[] bonusMissionsCompleted;
    byte selectionMode;
    short targetId;
    byte dialogType;
    byte dialogResult;
    byte dialogOption;
    boolean dialogVisible;
    short dialogTextId;
    byte dialogStyle;
    short panelId;
    short returnPanelId;
    byte transitionFrame;
    boolean showingNotice;
    short transitionId;
    int frameCounter;
    boolean groupMovePending;
    int menuId;
    boolean keepReturnMenu;
    boolean needsRedraw;
    byte selectStartX;
    int listIndex;
    int menuOffset;
    int cursor;
    int cellCount;
    int commandCount;
    int scrollTop;
    int visibleRows;
    int returnMenu;
    int returnParam;
    int inputSkip;
    int storedMenu;
    int storedCursor;
    int previousMenu;
    int previousCursor;
    int screenWidth;
    byte pendingChapter;
    BattleAi battleAi;
    TextScroller textScroller;
    byte selectStartY;
    byte selectedCount;
    byte upgradeDirection;
    byte chapter;
    byte page;
    byte pageState;
    int screenHeight;
    boolean commandMenuOpen;
    int missionIndex;
    int selectedMissionA;
    int selectedMissionB;
    int tick;
    int upgradeLevel;
    boolean upgradeHintShown;
    boolean lockedHintShown;
    int campaign;
    int selectedMission;
    boolean toggleOption;
    byte introFrame;
    byte introStage;
    byte gameState;
    byte cursorX;
    byte cursorY;
    byte targetX;
    byte targetY;
    byte[] cellFlags = new byte[16];
    byte[] comboTable = new byte[6];
    byte[] ammoCounts = new byte[5];
    short[] cellCost = new short[100];
    byte[] cellFlags2 = new byte[100];
    int cursorBackup;
    GameMap game;
    private byte[] data;
    private short[] dataOffsets;
    private byte[] unitData;
    private byte[][] selection;
    private byte[][] unitTypeInfo;
    private short[][] tileOwners;
    int animFrame;

    private void handleInput() {
        // Input is dropped while the intro, a transition or a one-frame skip is in effect, and
        // while pendingFlag is 1 or 2.
        if (isTampered() || game.pendingFlag >= 1 && game.pendingFlag <= 2) {
            return;
        }
        // A menu has a command list only when its next start offset in table 81 is larger than its
        // own. The two offsets bound this menu's slice of table 80.
        int nextNodeIdx = this.data[this.dataOffsets[81] + this.menuId + 1] - this.data[this.dataOffsets[81] + this.menuId] > 0 ? 1 : 0;
        // Table 89 is a bitset with one bit per menu. A set bit means up and down scroll the text
        // scroller instead of moving the cursor. For example, menuId 10 tests bit 2 of byte 1.
        int cursorNodeIdx = (this.data[this.dataOffsets[89] + (this.menuId >> 3)] & (1 << (this.menuId & 7))) != 0 ? 1 : 0;

        switch (game.actionType) {
            case 2:
                if (cursorNodeIdx == 0) {
                    if (this.cursor > 0) {
                        this.cursor--;
                        // The scroll window follows the cursor upward so the cursor stays the top
                        // visible row.
                        if (this.cursor < this.scrollTop) {
                            this.scrollTop = this.cursor;
                        }
                        // With smooth scrolling the next frame's input is skipped, and the sign
                        // gives the scroll direction. isTampered only checks for a non-zero value.
                        this.inputSkip = game.smoothScroll ? 1 : 0;
                    }
                } else if (!this.textScroller.atTop) {
                    this.textScroller.offset--;
                }
                this.cellFlags[12] = 0;
                break;
            case 3:
            case 7:
            case 9:
                game.actionType = -1;
                break;
            case 5:
            case 10:
                this.cellFlags[14] = 0;
                if (this.menuId == SCREEN_OPTIONS) {
                    activateItem(true);
                    break;
                }
                if (this.menuId == SCREEN_HELP) {
                    onSelect(true);
                    break;
                }
                if (this.menuId == SCREEN_MESSAGE) {
                    game.showScreen((String) null);
                    break;
                }
                // Remember the main menu cursor so the handlers below cannot move it
                this.cursorBackup = this.menuId == 0 ? this.cursor : -1;
                if (handleSelectionKeys()) {
                    if (this.cursorBackup != -1 && this.menuId == 0) {
                        this.cursor = this.cursorBackup;
                    }
                    this.cursorBackup = -1;
                    break;
                }
                if (handleSpecialKeys()) {
                    if (this.cursorBackup != -1 && this.menuId == 0) {
                        this.cursor = this.cursorBackup;
                    }
                    this.cursorBackup = -1;
                    break;
                }
                if (nextNodeIdx != 0) {
                    // The action code is the entry at the cursor within this menu's slice of table
                    // 80.
                    byte actionCode = this.data[this.dataOffsets[80] + this.data[this.dataOffsets[81] + this.menuId] + this.cursor];
                    // A non-negative entry in table 83 names a screen to open. Negative entries,
                    // and screens that switchScreen refuses, fall through to the command dispatch
                    // below.
                    if (this.data[this.dataOffsets[83] + actionCode] < 0 || !switchScreen(this.data[actionCode + this.dataOffsets[83]], true)) {
                        // This re-reads the action code after switchScreen, so the dispatch uses
                        // whatever the tables hold at that point.
                        byte finalActionCode = this.data[this.dataOffsets[80] + this.data[this.dataOffsets[81] + this.menuId] + this.cursor];
                        switch (this.data[this.dataOffsets[83] + finalActionCode]) {
                            case -18: case -17:
                            case -15: case -14: case -13: case -12: case -11: case -10: case -9: case -8:
                                handleCommand(finalActionCode);
                                break;
                            case -7: case -2:
                                processCommand(finalActionCode);
                                break;
                            case -6: case -5: case -4: case -3:
                                handleKey(finalActionCode);
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (this.menuId == 18) {
                    // Each chapter owns a page range in table 139. The page advances on select
                    // only while the next page has the same entry in table 141. Otherwise
                    // pageState goes to -1, and isTampered then blocks input on this screen.
                    if (this.page + 1 < this.data[this.dataOffsets[139] + this.chapter + 1] - this.data[this.dataOffsets[139] + this.chapter]
                        && this.data[this.dataOffsets[141] + this.data[this.dataOffsets[139] + this.chapter] + this.page] == this.data[this.dataOffsets[141] + this.data[this.dataOffsets[139] + this.chapter] + this.page + 1]) {
                        this.page++;
                        // animFrame becomes the absolute page index. For example, a chapter
                        // starting at 12 on page 2 gives 14.
                        this.animFrame = this.data[this.dataOffsets[139] + this.chapter] + this.page;
                        this.needsRedraw = true;
                    } else {
                        this.pageState = -1;
                    }
                }
                if (this.cursorBackup != -1 && this.menuId == 0) {
                    this.cursor = this.cursorBackup;
                }
                this.cursorBackup = -1;
                game.actionType = -1;
                break;
            case 8:
                if (cursorNodeIdx == 0) {
                    if (this.cursor < this.cellCount - 1) {
                        this.cursor++;
                        // The window keeps the cursor as the last visible row. For example, with
                        // scrollTop 0, visibleRows 5 and cursor 5, scrollTop becomes 1.
                        if (this.cursor >= this.scrollTop + this.visibleRows) {
                            this.scrollTop = this.cursor - this.visibleRows + 1;
                        }
                        this.inputSkip = game.smoothScroll ? -1 : 0;
                    }
                } else if (!this.textScroller.atBottom) {
                    this.textScroller.offset++;
                }
                this.cellFlags[13] = 0;
                break;
            case 11:
                this.cellFlags[15] = 0;
                if (this.menuId == SCREEN_OPTIONS) {
                    activateItem(false);
                    break;
                }
                if (this.menuId == SCREEN_HELP) {
                    onSelect(false);
                    break;
                }
                if (this.menuId == SCREEN_MESSAGE) {
                    game.showScreen((String) null);
                    break;
                }
                applyPendingFlags();
                game.actionType = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when this frame's input must be ignored. It also steps the intro animation, so
     * it must run once per frame before any key handling.
     */
    private boolean isTampered() {
        // While the intro animation runs, its stages advance and input is swallowed
        if (this.introFrame >= 0) {
            this.introFrame++;
            switch (this.introStage) {
                case 0:
                    // A stage ends once introFrame passes the animation length, which is the end
                    // entry of animRanges row 6 minus the start entry of row 5.
                    if (this.introFrame > game.animRanges[6][294] - game.animRanges[5][294]) {
                        this.introFrame = 0;
                        // Missions 0, 3 and 5 get their own stage through missionIndex / 2 + 1: 0
                        // gives 1, 3 gives 2 and 5 gives 3. Every other mission goes straight to
                        // stage 4.
                        this.introStage = (this.missionIndex == 0 || this.missionIndex == 3 || this.missionIndex == 5) ? (byte) (this.missionIndex / 2 + 1) : 4;
                        switchScreen(16, true);
                    }
                    break;
                case 1: case 2: case 3:
                    // Stages 1 to 3 use animations 295 to 297.
                    if (this.introFrame > game.animRanges[6][this.introStage + 295 - 1] - game.animRanges[5][this.introStage + 295 - 1]) {
                        this.introFrame = 0;
                        this.introStage = 4;
                    }
                    break;
                case 4:
                    // Stage 4 loops its per-mission animation (298 + missionIndex) and never ends
                    // the intro here. Input is accepted again because the stage is no longer below
                    // 4.
                    if (this.introFrame > game.animRanges[6][this.missionIndex + 298] - game.animRanges[5][this.missionIndex + 298]) {
                        this.introFrame = 0;
                    }
                    break;
                default:
                    break;
            }
            if (this.introStage < 4) {
                game.actionType = -1;
                return true;
            }
        }
        // This consumes the single skipped frame set by a smooth scroll step.
        if (this.inputSkip != 0) {
            this.inputSkip = 0;
            return true;
        }
        if (this.transitionId >= 0) {
            game.actionType = -1;
            return true;
        }
        if (this.menuId == 18 && this.pageState != 0) {
            game.actionType = -1;
            return true;
        }
        return false;
    }

    /**
     * Returns true when the select key was fully handled here. Some menus only record state and
     * return false so the generic dispatch still runs.
     */
    private boolean handleSpecialKeys() {
        if (this.menuId == 28) {
            this.toggleOption = true;
            saveGame();
        }
        // Only main menu entries 0 and 1 pick the campaign.
        if (this.menuId == 0 && this.cursor <= 1) {
            this.campaign = this.cursor;
        }
        if (this.menuId == 57) {
            this.storedMenu = 57;
            this.storedCursor = this.cursor;
            switchScreen(58, true);
            game.actionType = -1;
            return true;
        }
        if (this.menuId == 8) {
            // A cell with zero cost opens screen 59. Otherwise the origin is stored so the detail
            // screen can return to menu 8 and this cursor.
            if (this.cellCost[this.cursor] == 0) {
                switchScreen(59, true);
            } else {
                this.previousMenu = 8;
                this.storedMenu = 8;
                this.storedCursor = this.previousCursor = this.cursor;
                switchScreen(this.cellFlags2[this.cursor] < 2 ? 54 : 55, true);
            }
            game.actionType = -1;
            return true;
        }
        if (this.menuId == 59) {
            return true;
        }
        if (this.menuId == 48) {
            return true;
        }
        // Menu 15 pages through the first chapter's range in table 139 until its last page. Only
        // then does select fall through.
        if (this.menuId == 15 && this.animFrame < this.data[this.dataOffsets[139] + 0 + 1] - 1) {
            this.animFrame++;
            this.needsRedraw = true;
            game.actionType = -1;
            return true;
        }
        if (this.menuId == 63 && this.animFrame != 51) {
            this.animFrame = 51;
            this.needsRedraw = true;
            game.actionType = -1;
            return true;
        }
        // In campaign 0, the intro starts on menu 9. Mission 0 waits for its full intro, while
        // other missions skip to a later stage and continue.
        if (this.menuId == 9 && this.campaign == 0) {
            this.introFrame = 0;
            if (this.missionIndex == 0) {
                this.introStage = 0;
                game.actionType = -1;
                return true;
            } else {
                this.introStage = (byte) (this.missionIndex == 0 ? 1 : this.missionIndex == 3 ? 2 : this.missionIndex == 5 ? 3 : 4);
            }
        }
        if (this.menuId == 27) {
            MenuFlags.optionsChanged = true;
            game.applyOptions();
        }
        if (this.menuId == 10) {
            this.selectedMission = this.cursor;
            if (this.campaign == 0) {
                this.selectedMissionA = this.selectedMission;
            } else {
                this.selectedMissionB = this.selectedMission;
            }
            saveGame();
        }
        if (this.menuId == 12) {
            // Because && binds tighter than ||, this reads as (campaign 0 and missionIndex < 0) or
            // missionIndex > 6.
            if (this.campaign == 0 && this.missionIndex < 0 || this.missionIndex > 6) {
                this.menuId = 0;
                this.previousMenu = 0;
                this.storedMenu = 0;
                this.previousCursor = 0;
                this.storedCursor = 0;
                boolean configSaved = false;
                if (this.campaign != 0) {
                    // Bonus missions are numbered from 7, so mission 7 marks slot 0 of
                    // bonusMissionsCompleted.
                    byte idx = (byte) (this.missionIndex - 6);
                    switchScreen(33, true);
                    bonusMissionsCompleted[idx - 1] = 1;
                    saveGame();
                    boolean allSet = true;
                    for (int i = 0; i < bonusMissionsCompleted.length; i++) {
                        if (bonusMissionsCompleted[i] == 0) {
                            allSet = false;
                        }
                    }
                    // When every bonus mission is done, the second campaign is flagged complete
                    // and the bonus flags are cleared for a new round. This is saved a second
                    // time.
                    if (allSet) {
                        campaignCompleted[1] = 1;
                        for (int i = 0; i < bonusMissionsCompleted.length; i++) {
                            bonusMissionsCompleted[i] = 0;
                        }
                        saveGame();
                        configSaved = true;
                    }
                } else {
                    switchScreen(47, true);
                    campaignCompleted[0] = 1;
                    saveGame();
                    configSaved = true;
                }
                // The completion dialog only appears when a campaign flag was just set and saved.
                if (GameException.isReady() && configSaved) {
                    showDialog(null, TextScroller.texts[3][42], DIALOG_ICON, true, true, 9, false, true);
                }
                game.actionType = -1;
                return true;
            }

            if (this.campaign == 1) {
                this.menuId = -1;
                switchScreen(0, true);
                game.actionType = -1;
                return true;
            }
        }
        return false;
    }

    /**
     * Back-key handling. The value table 85 holds for the current menu decides where back leads.
     */
    private void applyPendingFlags() {
        if (this.menuId == 28) {
            this.toggleOption = false;
            saveGame();
        }
        if (this.menuId == 14 && !this.keepReturnMenu) {
            this.returnMenu = 1;
            this.returnParam = 5;
        }
        // The branch order matters. Any code of -2 or more, including -2 itself, returns to
        // returnMenu when one is set, so the -2 branch below only runs when returnMenu is
        // negative.
        if (this.data[this.dataOffsets[85] + this.menuId] == -20) {
            switchScreen(61, false);
            this.cursor = 0;
        } else if (this.data[this.dataOffsets[85] + this.menuId] == -12) {
            // A negative storedMenu means the menu was opened from the in-game panel stored in
            // storedCursor. Back resumes play there.
            if (this.storedMenu < 0) {
                this.panelId = (short) this.storedCursor;
                game.speedC = 1;
                this.gameState = 4;
            } else {
                switchScreen(this.storedMenu, false);
                this.cursor = this.storedCursor;
            }
        } else if (this.data[this.dataOffsets[85] + this.menuId] >= -2 && this.returnMenu >= 0) {
            switchScreen(this.returnMenu, false);
        } else if (this.data[this.dataOffsets[85] + this.menuId] == -2) {
            // A pending chapter takes priority: it opens the story screen 17 for that chapter once
            // and then clears it.
            if (this.pendingChapter >= 0) {
                this.chapter = this.pendingChapter;
                this.pendingChapter = -1;
                this.menuId = -1;
                switchScreen(17, true);
                this.needsRedraw = true;
            } else if (this.menuId == 18 && this.battleAi.missionResult >= 50) {
                // Missions that scored 50 or more open their own result screen, numbered
                // missionNumber + 24. For example, mission 3 opens screen 27.
                switchScreen(this.battleAi.missionNumber + 25 - 1, true);
            } else {
                if (this.menuId == 2 && this.animFrame >= 85) {
                    this.cursor = this.storedCursor;
                }
                if (this.menuId == 1 && MenuFlags.optionsChanged && GameConfig.getBoolean("PSNDSTP", false)) {
                    game.applyOptions();
                }
                // Menu 2 at animFrame 85 or more never uses the animated transition and resumes
                // the game directly.
                if (game.animatedTransitions && (this.menuId != 2 || this.animFrame < 85)) {
                    this.transitionId = 271;
                    this.transitionFrame = 0;
                } else {
                    game.speedC = 1;
                    this.gameState = 4;
                    // Resuming restores the panel and cursor that were saved when a hint panel
                    // replaced them. returnPanelId is then reset to -1 so this happens only once.
                    if (this.returnPanelId >= 0) {
                        this.panelId = this.returnPanelId;
                        this.returnPanelId = -1;
                        this.targetId = (short) this.storedMenu;
                        this.cursor = this.storedCursor;
                    }
                }
                // These resets apply on both the transition path and the direct resume path.
                this.chapter = -1;
                this.pageState = 0;
                this.needsRedraw = true;
            }
        } else if (this.data[this.dataOffsets[85] + this.menuId] >= 0) {
            switchScreen(this.data[this.dataOffsets[85] + this.menuId], false);
        }
    }

    /**
     * unitData stores one field per block of 101 entries, indexed by id + 101 * field. For
     * example, 1717 is field 17 and 2929 is field 29.
     */
    private void updateMovement() {
        // Work happens only while a drag, selection or group move is active. Otherwise the idle
        // handler takes the key.
        if (this.selectStartX != -1 || game.selecting || this.groupMovePending) {
            if (this.groupMovePending) {
                this.groupMovePending = false;
                // selection[0][50] holds the number of ids in selection[0][0..49].
                for (int i = 0; i < this.selection[0][50]; i++) {
                    // Units with bits 0x20 or 0x40 of field 29 set are skipped. Only unit types
                    // whose table 58 value is at least 2 take the move.
                    if ((this.unitData[this.selection[0][i] + 2929] & 0x60) == 0
                        && this.data[this.dataOffsets[58] + this.unitData[this.selection[0][i] + 2323]] >= 2) {
                        this.unitData[this.selection[0][i] + 1717] = this.cursorX;
                        this.unitData[this.selection[0][i] + 1818] = this.cursorY;
                        // A move order uses target 127, and its step counters in fields 11 and 45
                        // restart at 0.
                        this.unitData[this.selection[0][i] + 1919] = 127;
                        this.unitData[this.selection[0][i] + 1111] = 0;
                        this.unitData[this.selection[0][i] + 4545] = 0;
                        this.unitData[this.selection[0][i] + 707] = this.unitData[this.selection[0][i] + 404];
                        this.unitData[this.selection[0][i] + 1515] = 1;
                        setSavedCursor((short) 248);
                    }
                }
            } else if (this.selectStartX != -1) {
                // Releasing a drag redraws the dragged rectangle and ends the drag.
                markDirtyTiles(this.selectStartX, this.selectStartY, this.cursorX, this.cursorY);
                this.selectStartX = -1;
                game.slotTable = 0;
            } else if (this.targetId > game.slotIndex * 50 && this.targetId <= (game.slotIndex + 1) * 50) {
                markDirtyTiles(this.targetX, this.targetY, this.targetX, this.targetY);
                // When the target is one cell away from the cursor, the view scrolls one step
                // toward it on each axis.
                if (this.targetX - this.cursorX == -1) {
                    scrollUp2();
                } else if (this.targetX - this.cursorX == 1) {
                    scrollDown2();
                }
                if (this.targetY - this.cursorY == -1) {
                    scrollUp();
                } else if (this.targetY - this.cursorY == 1) {
                    scrollDown();
                }
            } else if (-this.targetId > game.slotIndex * 50 && -this.targetId <= (game.slotIndex + 1) * 50) {
                enterTile();
            } else if (this.selection[0][50] > 0) {
                applyAreaAttack();
            }
            if (game.slotTable == 7) {
                // With no panel open, the whole battle view is marked dirty. Its width is fixed at
                // 8 columns.
                if (this.panelId < 0) {
                    markDirtyTiles(this.battleAi.viewX, this.battleAi.viewY,
                        this.battleAi.viewX + 8 - 1, this.battleAi.viewY + this.battleAi.viewHeight - 1);
                }
                game.slotTable = 0;
            }
            game.actionType = -1;
        } else {
            handleIdleTurn();
        }
    }

    private void handleIdleTurn() {
        if (game.pendingFlag == 4) {
            // With units selected, the command menu opens on entry 2, but only if there are
            // commands. Without a selection, the key starts a drag at the cursor.
            if (this.selection[0][50] > 0) {
                if (this.commandCount > 0) {
                    this.cursor = 2;
                    this.commandMenuOpen = true;
                }
            } else {
                this.selectStartX = this.cursorX;
                this.selectStartY = this.cursorY;
                countNearbyUnits();
            }
            game.actionType = -1;
        }
    }

    /**
     * Opens the panel for the player's building -targetId. Field 56 holds its type, and table 94
     * gives its command list, or a negative value when it has none.
     */
    private void enterTile() {
        this.selectStartX = -1;
        if (game.animatedTransitions) {
            this.transitionId = 270;
            this.transitionFrame = 0;
        }
        // Bit 1 of field 60 blocks the building, as does a type without a list unless it is type 4
        // or 12. Either case shows the locked hint panel 139 instead.
        if ((this.unitData[-this.targetId + 6060] & 1) == 0
            && (this.data[this.dataOffsets[94] + this.unitData[-this.targetId + 5656]] >= 0
                || this.unitData[-this.targetId + 5656] == 4 || this.unitData[-this.targetId + 5656] == 12)) {
            if (this.unitData[-this.targetId + 5656] != 4 && this.unitData[-this.targetId + 5656] != 12) {
                this.showingNotice = false;
                // The panel depends on the type's low three bits, halved. Types 0 to 7 map to
                // panels 136 down to 133.
                this.panelId = (short) (136 - (this.unitData[-this.targetId + 5656] & 7) / 2);
                this.listIndex = this.data[this.dataOffsets[94] + this.unitData[-this.targetId + 5656]];
                // The number of cells is the span of this list's current combo entry in offset
                // table 96 + 2 * listIndex.
                this.cellCount = this.data[this.dataOffsets[this.listIndex * 2 + 96] + this.comboTable[this.listIndex] + 1]
                    - this.data[this.dataOffsets[this.listIndex * 2 + 96] + this.comboTable[this.listIndex]];
                if (this.panelId == 135) {
                    // The upgrade hint appears at most once, only below level 2, and only when
                    // resource 0 covers the level's cost in table 130.
                    if (!this.upgradeHintShown && game.playerResources[game.slotIndex][0] >= this.data[this.dataOffsets[130] + this.upgradeLevel]
                        && this.upgradeLevel < 2) {
                        this.showingNotice = true;
                        this.menuId = -1;
                        this.panelId = 139;
                        this.returnPanelId = 135;
                        this.animFrame = 30;
                        this.storedCursor = -1;
                        this.previousCursor = -1;
                        this.needsRedraw = true;
                        this.upgradeHintShown = true;
                    }
                    // This walks the queue from the building's start in field 67. Entries are
                    // assumed to be in slot order, so the index only advances on a match, and
                    // slots with no entry show 0.
                    int queueIndex = 0;
                    for (int slot = 0; slot < this.cellCount; slot++) {
                        if (this.unitData[-this.targetId + 6767] >= 0
                            && this.battleAi.queueSlots[this.unitData[-this.targetId + 6767] + queueIndex] == slot
                            && this.battleAi.queueOwners[this.unitData[-this.targetId + 6767] + queueIndex] == -this.targetId) {
                            this.ammoCounts[slot] = this.battleAi.queueAmounts[this.unitData[-this.targetId + 6767] + queueIndex];
                            queueIndex++;
                        } else {
                            this.ammoCounts[slot] = 0;
                        }
                    }
                }
                if (this.panelId != 139) {
                    // A negative stored cursor in field 68 is clamped to 0.
                    this.cursor = Math.max(this.unitData[-this.targetId + 6868], 0);
                }
            } else {
                this.showingNotice = false;
                this.panelId = 137;
                this.cursor = this.unitData[-this.targetId + 6868];
                if (this.cursor < 0) {
                    this.cursor = this.unitData[-this.targetId + 6565];
                }
                this.needsRedraw = true;
            }
        } else {
            this.menuId = -1;
            this.panelId = 139;
            this.animFrame = 125;
            this.showingNotice = true;
            this.lockedHintShown = true;
            this.needsRedraw = true;
        }
    }

    /**
     * Team classifies the target: 1 is an enemy unit, 2 an enemy building, 3 an id in the enemy's
     * 1001 + 100 * side range, and 0 plain ground. The enemy side is slotIndex ^ 1.
     */
    private void applyAreaAttack() {
        int team;
        if (this.targetId > (game.slotIndex ^ 1) * 50
            && this.targetId <= ((game.slotIndex ^ 1) + 1) * 50) {
            team = 1;
        } else if (-this.targetId > (game.slotIndex ^ 1) * 50
            && -this.targetId <= ((game.slotIndex ^ 1) + 1) * 50) {
            team = 2;
        } else if (this.targetId >= ((game.slotIndex ^ 1) * 100) + 1001
            && this.targetId < ((game.slotIndex ^ 1) + 1) * 100 + 1001) {
            team = 3;
        } else {
            team = 0;
        }
        for (int i = 0; i < this.selection[0][50]; ++i) {
            if ((this.unitData[this.selection[0][i] + 2929] & 0x60) == 0) {
                // Against a building, units whose table 3 value is above 1 head for the building's
                // fields 52 and 53. Others go to the nearest cell of its footprint, clamped from
                // fields 63 and 64 by the type's sizes 18 and 19.
                this.unitData[this.selection[0][i] + 1717] = (byte) (team == 2
                        ? this.unitTypeInfo[3][this.unitData[this.selection[0][i] + 2323]] > 1 ? (int) this.unitData[-this.targetId + 5252]
                        : BattleAi.clamp(this.unitData[this.selection[0][i] + 0], this.unitData[-this.targetId + 6363],
                                this.unitData[-this.targetId + 6363] + game.typeParams[18][this.unitData[-this.targetId + 5656]] - 1)
                        : (int) this.targetX);
                this.unitData[this.selection[0][i] + 1818] = (byte) (team == 2
                        ? this.unitTypeInfo[3][this.unitData[this.selection[0][i] + 2323]] > 1 ? (int) this.unitData[-this.targetId + 5353]
                        : BattleAi.clamp(this.unitData[this.selection[0][i] + 101], this.unitData[-this.targetId + 6464],
                                this.unitData[-this.targetId + 6464] + game.typeParams[19][this.unitData[-this.targetId + 5656]] - 1)
                        : (int) this.targetY);
                this.unitData[this.selection[0][i] + 1111] = 0;
                this.unitData[this.selection[0][i] + 4545] = 0;
                // Attack order: the target when it is visible, 126 for a structure target, 0 for a plain move
                short targetOrder = game.fogMode < 2
                        ? team > 0 && this.unitTypeInfo[3][this.unitData[this.selection[0][i] + 2323]] > 0
                                && ((game.visibility[1][this.targetX >> 5][this.targetY] >> (this.targetX & 0x1f) & 1) != 0
                                || (game.visibility[0][this.targetX >> 5][this.targetY] >> (this.targetX & 0x1f) & 1) != 0 && team >= 2)
                                ? team <= 2 ? this.targetId : (short) 126 : (short) 0
                        : game.fogMode == 2
                        ? team > 0 && this.unitTypeInfo[3][this.unitData[this.selection[0][i] + 2323]] > 0
                                && (game.sharedVisibility[this.targetX >> 5][this.targetY] >> (this.targetX & 0x1f) & 1) != 0
                                ? team <= 2 ? this.targetId : (short) 126 : (short) 0
                        : team > 0 && this.unitTypeInfo[3][this.unitData[this.selection[0][i] + 2323]] > 0
                                ? team <= 2 ? this.targetId : (short) 126 : (short) 0;
                this.unitData[this.selection[0][i] + 1919] = (byte) targetOrder;
                // Field 31 copies the target's own field 30 or 58, or is 0 for a team 3 target.
                this.unitData[this.selection[0][i] + 3131] = team == 3 ? (byte) 0
                        : team == 1 ? this.unitData[this.targetId + 3030] : this.unitData[-this.targetId + 5858];
                this.unitData[this.selection[0][i] + 707] = this.unitData[this.selection[0][i] + 404];
                this.unitData[this.selection[0][i] + 1515] = 1;
                // Sound or cursor 248 marks an attack order, and 246 marks a plain move.
                setSavedCursor(team > 0 ? (short) 248 : (short) 246);
            }
        }
        game.slotTable = 0;
    }

    private void executeGroupCommand() {
        switch (this.cursor) {
            case 2:
                for (int i = 0; i < this.selection[0][50]; ++i) {
                    // Upgrading only applies when table 52 gives a non-negative successor in the
                    // chosen direction: higher for direction 0, lower for direction 1. Bit 0x20
                    // then flags the unit.
                    if ((this.unitData[this.selection[0][i] + 2929] & 0x60) == 0
                        && this.data[this.dataOffsets[52] + this.unitData[this.selection[0][i] + 2323]] >= 0
                        && (this.upgradeDirection == 0
                                && this.data[this.dataOffsets[52] + this.unitData[this.selection[0][i] + 2323]] > this.unitData[this.selection[0][i] + 2323]
                            || this.upgradeDirection == 1
                                && this.data[this.dataOffsets[52] + this.unitData[this.selection[0][i] + 2323]] < this.unitData[this.selection[0][i] + 2323])) {
                        this.unitData[this.selection[0][i] + 2929] |= 0x20;
                    }
                }
                break;
            case 3:
                for (int i = 0; i < this.selection[0][50]; ++i) {
                    if ((this.unitData[this.selection[0][i] + 2929] & 0x60) == 0
                        && this.data[this.dataOffsets[58] + this.unitData[this.selection[0][i] + 2323]] >= 2) {
                        this.unitData[this.selection[0][i] + 1717] = this.cursorX;
                        this.unitData[this.selection[0][i] + 1818] = this.cursorY;
                        this.unitData[this.selection[0][i] + 1919] = 127;
                        this.unitData[this.selection[0][i] + 1111] = 0;
                        this.unitData[this.selection[0][i] + 4545] = 0;
                        this.unitData[this.selection[0][i] + 707] = this.unitData[this.selection[0][i] + 404];
                        this.unitData[this.selection[0][i] + 1515] = 1;
                        this.setSavedCursor((short) 248);
                    }
                }
                break;
            default:
                break;
        }
        game.actionType = -1;
        this.commandMenuOpen = false;
    }

    /**
     * Returns whether the chosen target belongs to the player. It prefers the tile under the
     * cursor and otherwise the nearest unit in the 3x3 block around it.
     */
    private boolean findNearestTarget() {
        this.targetId = 0;
        this.targetX = this.cursorX;
        this.targetY = this.cursorY;
        boolean friendly;
        if (game.fogMode < 2 && (game.visibility[0][this.cursorX >> 5][this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
            || game.fogMode == 2 && (game.sharedVisibility[this.cursorX >> 5][this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
            || game.fogMode > 2) {
            // Unit and building ids within 100 are checked here. Larger ids are handled below.
            if (-this.tileOwners[this.cursorY][this.cursorX] <= 100
                && this.tileOwners[this.cursorY][this.cursorX] <= 100
                && this.tileOwners[this.cursorY][this.cursorX] != 0) {
                boolean isUnit = this.tileOwners[this.cursorY][this.cursorX] > 0;
                if (isUnit) {
                    friendly = this.tileOwners[this.cursorY][this.cursorX] > game.slotIndex * 50
                        && this.tileOwners[this.cursorY][this.cursorX] <= (game.slotIndex + 1) * 50;
                } else {
                    friendly = -this.tileOwners[this.cursorY][this.cursorX] > game.slotIndex * 50
                        && -this.tileOwners[this.cursorY][this.cursorX] <= (game.slotIndex + 1) * 50;
                }
                if (isUnit ? this.unitData[this.tileOwners[this.cursorY][this.cursorX] + 1616] > 0
                        : (this.unitData[-this.tileOwners[this.cursorY][this.cursorX] + 5454] + 1 & 0xff) > 1) {
                    if (game.fogMode >= 2) {
                        this.targetId = this.tileOwners[this.cursorY][this.cursorX];
                        return friendly;
                    }
                    if ((game.visibility[1][this.cursorX >> 5][this.cursorY] >> (this.cursorX & 0x1f) & 1) != 0
                        || !isUnit && (this.unitData[-this.tileOwners[this.cursorY][this.cursorX] + 6060] & 2) != 0) {
                        this.targetId = this.tileOwners[this.cursorY][this.cursorX];
                        return friendly;
                    }
                }
            }
            // An enemy id in the 1001 range is only targetable while units are selected.
            if (this.selection[0][50] > 0
                && this.tileOwners[this.cursorY][this.cursorX] >= (game.slotIndex ^ 1) * 100 + 1001
                && this.tileOwners[this.cursorY][this.cursorX] < ((game.slotIndex ^ 1) + 1) * 100 + 1001) {
                this.targetId = this.tileOwners[this.cursorY][this.cursorX];
                return false;
            }
        }
        // Otherwise pick the closest living unit of the searched side around the cursor
        int team;
        // With nothing selected the search looks for own units, and with a selection it looks for
        // enemy units.
        if (this.selection[0][50] <= 0) {
            team = game.slotIndex;
        } else {
            team = game.slotIndex ^ 1;
        }
        int nearestRow = 0;
        int row = Math.max(this.cursorY - 1, 0);
        // Candidates at a squared distance of 10000 or more are never chosen.
        int bestDistance = 10000;
        short nearest = 0;
        int nearestCol = 0;
        for (; row <= Math.min(this.cursorY + 1, this.battleAi.height - 1); row++) {
            for (int col = Math.max(this.cursorX - 1, 0); col <= Math.min(this.cursorX + 1, this.battleAi.width - 1); col++) {
                if ((game.fogMode >= 2 || (game.visibility[1][col >> 5][row] >> (col & 0x1f) & 1) != 0)
                    && (game.fogMode != 2 || (game.sharedVisibility[col >> 5][row] >> (col & 0x1f) & 1) != 0)
                    && this.tileOwners[row][col] > team * 50
                    && this.tileOwners[row][col] <= (team + 1) * 50
                    && this.unitData[this.tileOwners[row][col] + 1616] > 0) {
                    // Distance is squared, measured in sub-cell units: a cell is 30 wide and 20
                    // tall, plus the unit's offsets in fields 2 and 3. For example, one column
                    // right with offset 5 gives 35 * 35 = 1225.
                    int distance = ((col - this.cursorX) * 30 + this.unitData[this.tileOwners[row][col] + 202])
                            * ((col - this.cursorX) * 30 + this.unitData[this.tileOwners[row][col] + 202])
                        + ((row - this.cursorY) * 20 + this.unitData[this.tileOwners[row][col] + 303])
                            * ((row - this.cursorY) * 20 + this.unitData[this.tileOwners[row][col] + 303]);
                    if (bestDistance > distance) {
                        nearest = this.tileOwners[row][col];
                        nearestRow = row;
                        nearestCol = col;
                        bestDistance = distance;
                    }
                }
            }
        }
        if (nearest > 0) {
            this.targetId = nearest;
            this.targetX = (byte) nearestCol;
            this.targetY = (byte) nearestRow;
            friendly = team == game.slotIndex;
        } else {
            // With no candidate, the target stays at the cursor with id 0 and is reported as
            // friendly.
            friendly = true;
        }
        return friendly;
    }

    private void countNearbyUnits() {
        if (this.selectStartX >= 0) {
            this.selectedCount = 0;
            // The rectangle is inclusive and works in any drag direction. Only the player's living
            // units are counted.
            for (int col = Math.min(this.cursorX, this.selectStartX); col <= Math.max(this.cursorX, this.selectStartX); col++) {
                for (int row = Math.min(this.cursorY, this.selectStartY); row <= Math.max(this.cursorY, this.selectStartY); row++) {
                    if (this.tileOwners[row][col] > game.slotIndex * 50
                        && this.tileOwners[row][col] <= (game.slotIndex + 1) * 50
                        && this.unitData[this.tileOwners[row][col] + 1616] > 0) {
                        this.selectedCount++;
                    }
                }
            }
        }
    }
}
