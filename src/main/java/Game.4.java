import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Game extends Screen implements Runnable, CommandListener {
    /**
     * The raw key is mapped to an action. -1 to -4 are up, down, left and right. -5 is fire. -6,
     * -7 and -11 are soft and back keys. 35, 42 and 48 to 57 are '#', '*' and '0' to '9'. The hud
     * takes keys first, then busy drops them, and then the current screenState chooses the
     * handler.
     */
    public void handleKey(int keyCode) {
        int action = mapKey(keyCode);

        // Hud key handling
        if (hud != null && hud.screenState != 4) {
            if (action == -5) {
                hud.confirm();
            }
            if (action == -7) {
                // Pressing back from hud state 2 sets state 4 instead of calling back(), which
                // hands later keys to the game.
                if (hud.screenState == 2) {
                    hud.screenState = 4;
                } else {
                    hud.back();
                }
            }
            if (action == -2) {
                hud.moveDown();
            }
            if (action == -1) {
                hud.moveUp();
            }
            return;
        }

        // This check comes after the hud, so the hud still responds while the game is busy.
        if (busy) {
            return;
        }

        switch (screenState) {
        case 11:
            switch (action) {
            case -7: {
                returnToMenu = true;
                Image[] images;
                if (Platform.defaultIcons) {
                    images = splitFrames(resourceLoader.loadImage("/i.png"), 16, 16);
                } else {
                    images = splitFrames(resourceLoader.loadImage("/ii.png"), 16, 16);
                }
                // The icon strip is one row of 16x16 frames. It is centred for a width of 90, for
                // example (240-90)/2 = 75, and sits 75 pixels above the bottom of the screen.
                popupMenu = new ImageGrid(images, (screenWidth - 90) / 2, screenHeight - 75, 1, images.length);
                popupMenu.build();
                popupMenu.cellWidth = 18;
                popupMenu.cellHeight = 18;
                popupMenu.itemLabels = hudMenuLabels;
                popupMenu.focus();
                // Screen 16 routes later keys to popupMenu.
                screenState = 16;
                break;
            }
            case -6:
                openMenu();
                break;
            case -5:
                useSkill();
                break;
            case -4:
                rightPressed = true;
                break;
            case -3:
                leftPressed = true;
                break;
            case -2:
                downPressed = true;
                break;
            case -1:
                upPressed = true;
                break;
            case 35:
                // '#' and '*' use their bound items only when findItem returns an index of 0 or
                // more.
                if (findItem(2, 3) > -1) {
                    useItem(hashKeyItem);
                    refreshHud();
                }
                break;
            case 42:
                if (findItem(0, 1) > -1) {
                    useItem(starKeyItem);
                    refreshHud();
                }
                break;
            case 48:
                useShortcut(shortcutIndex);
                break;
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56: {
                // Number keys 1-8 pick a skill
                int skill = action - 49;
                if (itemCounts[skill] > 0) {
                    playerStats.currentSkill = skill;
                    skillIcon = animations[playerStats.currentSkill];
                    skillFrame = 0;
                    useSkill();
                    break;
                }
                // A skill with no level shows a tip and plays sound 5 instead of being used.
                if (itemCounts[skill] <= 0) {
                    playerStats.showTip(skillNames[skill] + "未习得!", 500);
                    playSound(5);
                    break;
                }
                playerStats.showTip(" ", 500);
                playSound(1);
                break;
            }
            case 57:
                playSound(8);
                enterScreen((byte) 11);
                break;
            default:
                break;
            }
            break;
        case 12:
            gameState2 = 3;
            screenState = 11;
            break;
        case 14:
            if (action == -5 || action == -6 || action == -7 || action == -11) {
                toggleMenuState();
            }
            break;

        case 15:
            // On this screen the choice comes from cursorPos, not from the key that was pressed.
            switch (cursorPos) {
            case 2:
                equipDialog = null;
                screenState = 11;
                break;
            case 5:
                parseScript(resourceLoader, "/end.s");
                popupMenu = null;
                // Dividing before multiplying truncates first. For example, 5 gives 5/3*2 = 2,
                // whereas 5*2/3 would give 3.
                playerStats.speedLimit = playerStats.speedLimit / 3 * 2;
                break;
            case 1:
                // The grid gets its own copy, so changes made through it cannot reach the static
                // reviveOptions.
                String[] choices = new String[reviveOptions.length];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = reviveOptions[i];
                }
                mainMenu = new ImageGrid((String) null, choices, 22,
                        12, choices.length, 1, 76);
                mainMenu.centerVertically();
                mainMenu.centerHorizontally();
                mainMenu.focus();
                mainMenu.setVisible(true);
                screenState = 108;
                if (phoenixOwned == false) {
                    playSound(0);
                }
                break;
            }
            break;

        case 16:
            popupMenu.handleKey(action);
            if (action == -7 || action == -11) {
                popupMenu = null;
                screenState = 11;
            }
            break;

        case 17:
            // The left list's row count doubles as the mode. At 3 rows the train list takes
            // up/down and confirm keys. At 7 rows the left list is expanded. -6 switches between
            // the two.
            if (leftSkillList.rows == 3) {
                if (action == -1 || action == -2) {
                    skillTrainList.handleKey(action);
                }
                if (action == -4 || action == 53 || action == -5) {
                    handleMenuAction(skillTrainList, 0, skillTrainList.getSelected());
                }
            }
            if (action == -6) {
                if (leftSkillList.rows == 7) {
                    leftSkillList.rows = 3;
                    leftSkillList.scrollRow = 7;
                    skillTrainList.focus();
                } else {
                    leftSkillList.rows = 7;
                    leftSkillList.scrollRow = 0;
                    leftSkillList.focus();
                }
            }
            // popupMenu must still exist, because back returns to it.
            if (action == -7 || action == -11) {
                leftSkillList = null;
                skillTrainList = null;
                screenState = 16;
                popupMenu.focus();
            }
            break;

        case 18:
            equipDialog.handleKey(action);
            if (action == -7 || action == -11) {
                equipDialog = null;
                screenState = 11;
            }
            break;

        case 24:
            if (actionMenu != null) {
                // Confirm dialog handling
                actionMenu.handleKey(action);
                if (action == -7 || action == -11) {
                    // Arrays do not override equals, so each test is a reference comparison. A
                    // test matches only when actionMenu.labels is that exact static array, not an
                    // array with the same words. Focus then returns to the grid that opened the
                    // dialog.
                    if (actionMenu.labels.equals(useDiscardLabels)
                            || actionMenu.labels.equals(synthesizeDiscardLabels)) {
                        bagMenu.focus();
                    } else if (actionMenu.labels.equals(unequipDiscardLabels)) {
                        equipMenu.focus();
                    } else if (actionMenu.labels.equals(buyCancelLabels)) {
                        menuPanel.focus();
                    } else if (actionMenu.labels.equals(sellCancelLabels)) {
                        bagMenu.focus();
                    }
                    actionMenu = null;
                }
            } else {
                // When no sub-menu is open, a right press first moves focus to bagMenu and is
                // still passed to equipMenu. The bagMenu check below then sees bagMenu focused, so
                // the same press reaches bagMenu as well.
                if (!inSubMenu) {
                    if (equipMenu.isFocused()) {
                        if (action == -4) {
                            bagMenu.focus();
                        }
                        equipMenu.handleKey(action);
                    }
                } else if (menuPanel.isFocused()) {
                    menuPanel.handleKey(action);
                }

                if (bagMenu.isFocused()) {
                    if (action == 35) {
                        int type = menuType;
                        // Sort inventory, empty slots (-1) last
                        for (int i = 0; i < slotSortKeys.length; i++) {
                            if (slotSortKeys[i] == -1) {
                                slotSortKeys[i] = Byte.MAX_VALUE;
                            }
                        }
                        // This is a selection sort on slotSortKeys that swaps the matching
                        // slotSortValues entry at the same time, so both arrays must stay the same
                        // length. Because it uses a strict less-than, slots with equal keys may
                        // swap their relative order.
                        for (int i = 0; i < slotSortKeys.length - 1; i++) {
                            byte minVal = slotSortKeys[i];
                            byte minId = slotSortValues[i];
                            int minIdx = i;
                            for (int j = i + 1; j < slotSortKeys.length; j++) {
                                if (slotSortKeys[j] < minVal) {
                                    minVal = slotSortKeys[j];
                                    minIdx = j;
                                    minId = slotSortValues[j];
                                }
                            }
                            slotSortValues[minIdx] = slotSortValues[i];
                            slotSortValues[i] = (byte) minId;
                            slotSortKeys[minIdx] = slotSortKeys[i];
                            slotSortKeys[i] = (byte) minVal;
                        }
                        for (int i = 0; i < slotSortKeys.length; i++) {
                            if (slotSortKeys[i] == Byte.MAX_VALUE) {
                                slotSortKeys[i] = -1;
                            }
                        }

                        // After sorting, types 1 and 2 rebuild their view by sending a throwaway
                        // 1x1 grid with row 1 selected through handleMenuAction. This replaces
                        // popupMenu. Any other type rebuilds bagMenu directly.
                        if (type == 2) {
                            popupMenu = new ImageGrid((String) null, (String[]) null, 1, 1, 1, 1, 0);
                            popupMenu.selected = 1;
                            inSubMenu = true;
                            handleMenuAction(popupMenu, 0, 1);
                            menuPanel = createMenu(2);
                        } else if (type == 1) {
                            popupMenu = new ImageGrid((String) null, (String[]) null, 1, 1, 1, 1, 0);
                            popupMenu.selected = 1;
                            inSubMenu = true;
                            handleMenuAction(popupMenu, 0, 1);
                            menuPanel = createMenu(1);
                            returnToMenu = false;
                        } else {
                            bagMenu = createMenu(0);
                        }
                        refreshHud();
                    }
                    bagMenu.handleKey(action);
                }

                // Back tears down every inventory grid and its images, then calls gc, before
                // choosing the next screen.
                if (action == -7 || action == -11) {
                    if (equipDialog != null) equipDialog.clearImages();
                    if (menuPanel != null) menuPanel.clearImages();
                    if (actionMenu != null) actionMenu.clearImages();
                    if (bagMenu != null) bagMenu.clearImages();
                    if (equipMenu != null) equipMenu.clearImages();
                    if (popupMenu != null) popupMenu.clearImages();
                    equipDialog = null;
                    menuPanel = null;
                    actionMenu = null;
                    bagMenu = null;
                    equipMenu = null;
                    popupMenu = null;
                    inSubMenu = false;
                    // The screen images are dropped together with the menus so gc can reclaim
                    // them.
                    bgImage = null;
                    healthBarImage = null;
                    shadowImage = null;
                    actionLocked = false;
                    System.gc();
                    // The game returns to the confirm dialog if one is pending, otherwise to the
                    // map screen.
                    if (popupMenu == null) {
                        if (confirmMenu != null) {
                            screenState = 55;
                        } else {
                            screenState = 11;
                        }
                        break;
                    }
                    if (popupMenu != null && !returnToMenu) {
                        screenState = 11;
                        popupMenu = null;
                    } else {
                        if (popupMenu != null && returnToMenu) {
                            screenState = 16;
                            popupMenu.focus();
                        }
                    }
                }
            }
            break;

        case 28:
            if (pendingItemMenu != null) {
                animation.getSelected();
                if (isSelectKey(action)) {
                    // A free upgrade adds one level at no cost. Otherwise one skill point is
                    // spent, but only when points remain, the dialog's first label is the "can
                    // upgrade" text (compared by content), and the skill already has a level.
                    if (freeUpgrade) {
                        itemCounts[animation.getSelected()] += 1;
                        pendingItemMenu = null;
                        int sel = animation.getSelected();
                        initAnimation();
                        animation.selected = sel;
                        animation.focus();
                        freeUpgrade = false;
                    } else if (playerStats.stepCounter > 0
                            && pendingItemMenu.labels[0].compareTo(upgradeMessages[0]) == 0
                            && itemCounts[animation.getSelected()] != 0) {
                        playerStats.stepCounter -= 1;
                        itemCounts[animation.getSelected()] += 1;
                        pendingItemMenu = null;
                        // The selection is read before initAnimation() rebuilds the grid and is
                        // written back afterwards, so the cursor stays on the same skill.
                        int sel = animation.getSelected();
                        initAnimation();
                        animation.selected = sel;
                        animation.focus();
                    }
                    if (buySkillLevel) {
                        buySkillLevel = false;
                        // Each paid path here and below appends its event id and a comma to
                        // Platform.eventLog (for example "105,"), adds 50 to score, applies the
                        // purchase, and then saves.
                        if (Platform.canPay(0)) {
                            lastEventId = 105;
                            String eventEntry = "" + lastEventId + ",";
                            Platform.eventLog = Platform.eventLog + eventEntry;
                            score += 50;
                            itemCounts[animation.getSelected()] += 1;
                            pendingItemMenu = null;
                            int sel = animation.getSelected();
                            initAnimation();
                            saveRecord();
                            animation.selected = sel;
                            animation.focus();
                        }
                    }
                    if (showBuyHint) {
                        showBuyHint = false;
                        if (Platform.canPay(0)) {
                            lastEventId = 106;
                            String eventEntry = "" + lastEventId + ",";
                            Platform.eventLog = Platform.eventLog + eventEntry;
                            score += 50;
                            // This paid option grants 3 skill points.
                            playerStats.stepCounter += 3;
                            pendingItemMenu = null;
                            saveRecord();
                            int sel = animation.getSelected();
                            initAnimation();
                            animation.selected = sel;
                            animation.focus();
                        }
                    }
                }
                if (action == -7 || action == -11) {
                    pendingItemMenu = null;
                    int sel = animation.getSelected();
                    initAnimation();
                    animation.selected = sel;
                    animation.focus();
                }
            } else {
                animation.handleKey(action);
                // Left and right step through slotOrder rather than raw grid order. This runs
                // after the grid's own handleKey, starting from whatever selection that left. For
                // example, if index 3 is selected it is found at position 2, so left selects
                // slotOrder[1] = 0 and right selects slotOrder[3] = 5. Both ends clamp.
                int currentIndex = 0;
                // Map current selection to slot order
                for (int i = 0; i < slotOrder.length; i++) {
                    if (slotOrder[i] == animation.getSelected()) {
                        currentIndex = i;
                    }
                }
                if ((action == -3 || action == 4) && currentIndex > 0) {
                    currentIndex--;
                }
                if ((action == -4 || action == 6) && currentIndex < slotOrder.length - 1) {
                    currentIndex++;
                }
                // Other keys also rewrite the selection here. A selection that is not in slotOrder
                // leaves currentIndex at 0 and snaps to slotOrder[0] = 2.
                animation.selected = slotOrder[currentIndex];
                if (action == -7 || action == -11) {
                    this.animation = null;
                    menuBgImage = null;
                    cursorImage = null;
                    System.gc();
                    if (popupMenu == null) {
                        if (confirmMenu != null) {
                            screenState = 55;
                        } else {
                            screenState = 11;
                        }
                        break;
                    }
                    screenState = 16;
                    popupMenu.focus();
                }
            }
            break;

        case 38:
            roleMenu.handleKey(action);
            if (action == -7 || action == -11) {
                roleMenu = null;
                screenState = 104;
            }
            break;

        case 39:
            if (equipDialog != null) {
                if (action == -7 || action == -11) {
                    screenState = 18;
                    equipDialog.focus();
                }
            } else if (popupMenu != null) {
                if (action == -7 || action == -11) {
                    screenState = 16;
                    popupMenu.focus();
                }
            } else if (roleListMenu == null) {
                if (action == -7 || action == -11) {
                    // Leaving this screen with no menu open clears flags[2].
                    flags[2] = 0;
                    clearTempState();
                    screenState = 11;
                }
            } else {
                if (action == -7 || action == -11) {
                    screenState = 41;
                    roleListMenu.focus();
                }
            }
            break;

        case 41:
            roleListMenu.handleKey(action);
            if (action == -7 || action == -11) {
                roleListMenu = null;
                System.gc();
                screenState = 104;
            }
            break;

        case 42:
            if (action == -7 || action == -11) {
                screenState = 11;
            }
            break;

        case 43:
            chapterMenu.handleKey(action);
            if (action == -7 || action == -11) {
                chapterMenu = null;
                System.gc();
                screenState = 11;
            }
            break;

        case 44:
            // Exchange 100 shopping vouchers for a random piece of equipment
            if (action == -5 || action == -6) {
                // An exchange costs 100 of score. Each paid purchase adds 50.
                if (score >= 100) {
                    score -= 100;
                    int[] highLevelItems = {4, 12, 15, 20, 24, 29, 35, 36, 37, 38, 39, 59};
                    // nextInt() can be negative, and % keeps the sign of the dividend, so abs maps
                    // the result into 0..11. For example, -17 % 12 = -5, which becomes 5. The
                    // remainder is always smaller than 12 in magnitude, so abs cannot overflow.
                    int idx = Math.abs(random.nextInt() % highLevelItems.length);
                    addItem((byte) highLevelItems[idx], false);
                    showMessage("      恭喜！\n得到" + itemNames[highLevelItems[idx]], 2);
                } else {
                    showMessage("您有" + score + "张购物券。\n100张就可以获得\n超级装备！\n\n每次消费都会得到购物券", 2);
                }
            }
            if (action == -7 || action == -11) {
                screenState = 11;
            }
            break;

        case 48:
            optionsMenu.handleKey(action);
            if (action == -7 || action == -11) {
                if (optionsMenu != null) {
                    optionsMenu = null;
                    System.gc();
                    screenState = 104;
                    mainMenuList.focus();
                }
            }
            break;

        case 49:
            optionsMenu.handleKey(action);
            if (action == -7 || action == -11) {
                if (optionsMenu != null) {
                    optionsMenu = null;
                    System.gc();
                    screenState = 18;
                    equipDialog.focus();
                }
            }
            break;

        case 50:
            bottomPanel.handleKey(action);
            if (action == -7 || action == -11) {
                bottomPanel = null;
                screenState = 38;
                roleMenu.focus();
            }
            break;

        case 52:
            showInfoPage();
            break;

        case 55:
            confirmMenu.handleKey(action);
            if (action == -7 || action == -11) {
                confirmMenu = null;
                System.gc();
                screenState = 11;
            }
            break;

        case 68:
            // Quiz screen
            if (quizMenu == null) {
                switch (action) {
                case -2: // DOWN
                    downPressed = true;
                    break;
                case -1: // UP
                    upPressed = true;
                    break;
                case -5: // FIRE
                case 53: // button 5
                    if (questionMode == 0) {
                        // The dialog shows one letter per answer (A, B, ...) for cancelIndex
                        // answers, plus a final cancel entry. For example, cancelIndex 3 gives A,
                        // B, C and cancel. At most 5 rows are shown at once.
                        String[] options = new String[cancelIndex + 1];
                        char optLetter = 'A';
                        for (int i = 0; i < options.length - 1; i++) {
                            options[i] = new String("" + optLetter);
                            optLetter++;
                        }
                        options[options.length - 1] = "取消";
                        quizMenu = new ImageGrid("请选择", options, 0, 0,
                                (options.length > 5) ? 5 : options.length, 1, 100);
                        quizMenu.centerVertically();
                        quizMenu.centerHorizontally();
                    } else {
                        String[] options = new String[]{"答题"};
                        quizMenu = new ImageGrid((String) null, options, 0, 0, options.length, 1, 100);
                        quizMenu.centerVertically();
                        quizMenu.centerHorizontally();
                    }
                    break;
                }
            } else {
                quizMenu.handleKey(action);
                // Only -7 closes the quiz dialog here. The -11 code is passed to the grid but does
                // not close it.
                if (action == -7) {
                    quizMenu = null;
                }
            }
            break;

        case 69:
            // Job change
            if (action == -5 || action == -6) {
                // The job change applies only once, because fastMode is static and stays true
                // afterwards.
                if (!fastMode) {
                    fastMode = true;
                    playerStats.mode = 30;
                    assignVariable("ch", 7);
                    screenState = 11;
                    showTextDialog("转职成功!", 500, false);
                }
            }
            if (action == -7 || action == -11) {
                screenState = 11;
            }
            // The save runs on every key in this screen, including keys that change nothing.
            saveRecord();
            break;

        case 78:
            // Paid extras
            if (action == -5 || action == -6) {
                switch (infoIndex) {
                case 0: // Double EXP
                    if (doubleExpEnabled) {
                        showTextDialog("已开启!", 2000, false);
                        break;
                    } else if (Platform.canPay(0)) {
                        lastEventId = 100;
                        String eventEntry = "" + lastEventId + ",";
                        Platform.eventLog = Platform.eventLog + eventEntry;
                        score += 50;
                        doubleExpEnabled = true;
                        saveRecord();
                        showTextDialog("双倍经验开启!", 500, false);
                        break;
                    }
                    break;
                case 1: // Magic cap increase
                    if (Platform.canPay(0)) {
                        lastEventId = 101;
                        String eventEntry = "" + lastEventId + ",";
                        Platform.eventLog = Platform.eventLog + eventEntry;
                        score += 50;
                        // The bonus rate is 50 - magicCap/16, floored at 2, and the floor applies
                        // once magicCap reaches 768. The cap is divided by 100 before multiplying,
                        // so it grows in whole hundreds. For example, a cap of 320 gives a rate of
                        // 30 and grows by 3*30 = 90 to 410, while the dialog reports 30%. A cap
                        // below 100 does not grow at all.
                        int rate = 50 - playerStats.magicCap / 16;
                        int percent = 0;
                        if (rate < 2) {
                            rate = 2;
                        }
                        percent = rate;
                        playerStats.magicCap += playerStats.magicCap / 100 * percent;
                        saveRecord();
                        showTextDialog("法术上限增加" + percent + "% !", 2000, false);
                        break;
                    }
                    break;
                case 2: // Extra inventory
                    // One purchase adds 27 slots, taking the initial 21 to 48. At 48 or more,
                    // further purchases are refused.
                    if (slotSortKeys.length >= 48) {
                        showTextDialog("已经是最大限度，不可购买", 1000, false);
                        break;
                    } else {
                        if (Platform.canPay(0)) {
                            lastEventId = 102;
                            String eventEntry = "" + lastEventId + ",";
                            Platform.eventLog = Platform.eventLog + eventEntry;
                            score += 50;
                            byte[] oldSlotKeys = slotSortKeys;
                            byte[] oldSlotValues = slotSortValues;
                            slotSortKeys = null;
                            slotSortValues = null;
                            slotSortKeys = new byte[oldSlotKeys.length + 27];
                            slotSortValues = new byte[oldSlotValues.length + 27];
                            int i;
                            // All new slots first start empty (key -1, value 0). The old contents
                            // are then copied to the front. Both arrays grow together so they keep
                            // the same length.
                            for (i = 0; i < slotSortKeys.length; i++) {
                                slotSortKeys[i] = -1;
                                slotSortValues[i] = 0;
                            }
                            for (i = 0; i < oldSlotKeys.length; i++) {
                                slotSortKeys[i] = oldSlotKeys[i];
                                slotSortValues[i] = oldSlotValues[i];
                            }
                            // inventorySize follows the array length, and the equip menu is
                            // rebuilt so it shows the new slot count.
                            inventorySize = slotSortKeys.length;
                            equipMenu = createMenu(0);
                            saveRecord();
                            showTextDialog("购买成功！", 2000, false);
                            break;
                        }
                        break;
                    }
                }
            }
            if (action == -7 || action == -11) {
                if (confirmMenu == null) {
                    screenState = 11;
                } else {
                    screenState = 55;
                    confirmMenu.focus();
                }
            }
            break;

        case 80:
            // Sound on/off prompt
            if (action == -6) {
                // flags[0] records the sound choice: 1 is on and 0 is off.
                flags[0] = 1;
                setSoundEnabled(true);
                loadImages();
            }
            if (action == -7) {
                flags[0] = 0;
                setSoundEnabled(false);
                loadImages();
            }
            break;

        case 96:
            // Phoenix: buy or revive
            if (action == -5 || action == -6) {
                // If the phoenix is owned and still available, reviving consumes one item from
                // slot 35. The counter is set to a fifth of max HP, for example 250 becomes 50.
                // Buying the phoenix also revives at once, leaving it marked unavailable.
                if (phoenixOwned) {
                    if (phoenixAvailable == false) {
                        showTextDialog("已获得!", 2000, false);
                    } else {
                        if (countSlot(35) >= 1) {
                            removeSlot(35, 1);
                            phoenixAvailable = false;
                            screenState = 98;
                            counter = playerStats.maxHp / 5;
                            saveRecord();
                            showTextDialog("已复活!", 2000, false);
                        } else {
                            showTextDialog("灵兽石不足!", 2000, false);
                        }
                    }
                } else if (Platform.canPay(0)) {
                    lastEventId = 104;
                    String eventEntry = "" + lastEventId + ",";
                    Platform.eventLog = Platform.eventLog + eventEntry;
                    score += 50;
                    phoenixOwned = true;
                    phoenixAvailable = false;
                    counter = playerStats.maxHp / 5;
                    screenState = 98;
                    saveRecord();
                    showTextDialog("获得彩翼凤凰!", 2000, false);
                } else {
                    // When payment is not made, the game returns to the battle menu if there is
                    // one. Otherwise it goes to the confirm dialog if one is pending, or else to
                    // the map screen.
                    if (battleMenu == null) {
                        if (confirmMenu != null) {
                            screenState = 55;
                        } else {
                            screenState = 11;
                        }
                    } else {
                        screenState = 98;
                    }
                }
            }
            if (action == -7 || action == -11) {
                battleTarget = null;
                if (battleMenu == null) {
                    if (confirmMenu != null) {
                        screenState = 55;
                    } else {
                        screenState = 11;
                    }
                } else {
                    screenState = 98;
                }
            }
            break;

        case 97:
            // Golden roc: buy or revive
            if (action == -5 || action == -6) {
                // This follows the same flow as the phoenix, except that the counter is not set.
                if (goldRocBought) {
                    if (goldRocAvailable == false) {
                        showTextDialog("已获得!", 2000, false);
                    } else if (countSlot(35) >= 1) {
                        removeSlot(35, 1);
                        goldRocAvailable = false;
                        screenState = 98;
                        saveRecord();
                        showTextDialog("已复活!", 2000, false);
                    } else {
                        showTextDialog("灵兽石不足!", 2000, false);
                    }
                } else if (Platform.canPay(0)) {
                    lastEventId = 103;
                    String eventEntry = "" + lastEventId + ",";
                    Platform.eventLog = Platform.eventLog + eventEntry;
                    score += 50;
                    goldRocBought = true;
                    goldRocAvailable = false;
                    screenState = 98;
                    saveRecord();
                    showTextDialog("获得金翅大鹏!", 2000, false);
                } else {
                    if (battleMenu == null) {
                        if (confirmMenu == null) {
                            screenState = 11;
                        } else {
                            screenState = 55;
                        }
                    } else {
                        screenState = 98;
                    }
                }
            }
            if (action == -7 || action == -11) {
                battleDialog = null;
                if (battleMenu == null) {
                    if (confirmMenu != null) {
                        screenState = 55;
                    } else {
                        screenState = 11;
                    }
                } else {
                    screenState = 98;
                }
            }
            break;

        case 98:
            // With no battle menu open, the game drops back to screen 11 and re-dispatches the
            // same key, so that press is handled by the map screen straight away.
            if (battleMenu != null) {
                battleMenu.handleKey(action);
                if (action == -7 || action == -11) {
                    if (battleMenu != null) {
                        battleMenu = null;
                        battleDialog = null;
                        battleTarget = null;
                        System.gc();
                        screenState = 16;
                        // popupMenu must be non-null on this path, because the game returns to it.
                        popupMenu.focus();
                    }
                }
            } else {
                screenState = 11;
                handleKey(action);
            }
            break;

        case 101: {
            // Build the main menu, with an optional extra first item
            String[] menuItems;
            // When a continue entry exists it is placed first and the standard labels shift down
            // by one. Screen 104 undoes this shift.
            if (Platform.hasContinue) {
                menuItems = new String[mainMenuLabels.length + 1];
                menuItems[0] = Platform.continueLabel;
            } else {
                menuItems = new String[mainMenuLabels.length];
            }
            for (int i = 0; i < mainMenuLabels.length; i++) {
                if (Platform.hasContinue) {
                    menuItems[i + 1] = mainMenuLabels[i];
                } else {
                    menuItems[i] = mainMenuLabels[i];
                }
            }
            mainMenuList = new ImageGrid((String) null, menuItems, 0, 10, menuItems.length, 1, 60);
            mainMenuList.centerText = 1;
            screenState = 104;
            break;
        }

        case 102:
            // The map list takes keys only when frameCount is 0 or 2. The repaint is forced on
            // every key regardless.
            if (frameCount == 2 || frameCount == 0) {
                mapListMenu.handleKey(action);
                if (action == -7 || action == -11) {
                    mapListMenu = null;
                    screenState = 41;
                }
            }
            repaint();
            serviceRepaints();
            break;

        case 104:
            // Main menu
            mainMenuList.handleKey(action);
            // Adding 1 when there is no continue entry keeps mainMenuIndex fixed at 0 = continue,
            // 1 = start, 2 = help, 3 = options, 4 = quit. For example, picking the second row with
            // no continue entry gives 2, help.
            if (Platform.hasContinue) {
                mainMenuIndex = mainMenuList.getSelected();
            } else {
                mainMenuIndex = mainMenuList.getSelected() + 1;
            }
            switch (action) {
            case -11:
            case -7:
                // Screen 101 rebuilds the main menu on the next key, and that key is used up by
                // the rebuild.
                screenState = 101;
                break;
            case -6:
            case -5: // FIRE
            case 53: // button 5
                switch (mainMenuIndex) {
                case 0:
                    MainMidlet.instance.open("" + Platform.continueTarget);
                    break;
                case 1:
                    loadCharacters();
                    screenState = 38;
                    break;
                case 2:
                    // Help
                    String[] helpItems = new String[helpMenuLabels.length];
                    for (int i = 0; i < helpItems.length; i++) {
                        helpItems[i] = helpMenuLabels[i];
                    }
                    roleListMenu = new ImageGrid((String) null, helpItems, 22, 100,
                            helpItems.length, 1, 73);
                    roleListMenu.centerHorizontally();
                    roleListMenu.centerVertically();
                    roleListMenu.focus();
                    roleListMenu.setVisible(true);
                    screenState = 41;
                    break;
                case 3:
                    // Options
                    String[] optItems = new String[optionsMenuLabels.length];
                    for (int i = 0; i < optItems.length; i++) {
                        optItems[i] = optionsMenuLabels[i];
                    }
                    optionsMenu = new ImageGrid((String) null, optItems, 22, 100,
                            optItems.length, 1, 83);
                    updateOptionLabels();
                    optionsMenu.centerHorizontally();
                    optionsMenu.centerVertically();
                    optionsMenu.focus();
                    optionsMenu.setVisible(true);
                    screenState = 48;
                    break;
                case 4:
                    // Quit
                    screenState = -1;
                    if (musicPlayer != null) {
                        musicPlayer = null;
                    }
                    MainMidlet.shutdown();
                    return;
                }
                if (screenState != -1) {
                    refreshScreen();
                }
                break;
            }
            break;

        case 108:
            // Revive dialog
            mainMenu.handleKey(action);
            break;
        }
    }

    public static boolean fastMode;
    Hud hud;
    public int lastEventId;
    ImageGrid mainMenu;
    static final String[] reviveOptions = new String[] {
        "复活", "取消"
    };
    int cursorPos = 0;
    public static int menuType = -1;
    static int shortcutIndex = 0;
    int[] optionIds = new int[] {
        9, 21, 25, 31, 34, 41, 47,
        49, 51, 53
    };
    TextField inputField;
    int selectionIndex = 0;
    static boolean goldRocBought = false;
    static boolean menuLocked = false;
    static boolean goldRocAvailable = true;
    static boolean phoenixOwned = false;
    static boolean phoenixAvailable = true;
    /**
     * Set to a fifth of max HP when the phoenix revives.
     */
    static int counter;
    ImageGrid battleMenu;
    ImageGrid battleDialog;
    ImageGrid battleTarget;
    static final String[] mainMenuLabels = new String[] {
        "开始游戏", "帮助信息", "游戏设置", "退出游戏"
    };
    static final String[] hudMenuLabels = new String[] {
        "人物", "装备", "技能", "灵兽", "帮助", "互动"
    };
    static final String[] helpMenuLabels = new String[] {"游戏帮助", "按键操作", "游戏关于"};
    static final String[] optionsMenuLabels = new String[] {"音乐音效", "光影效果", "帮助提示"};
    static final String[] useDiscardLabels = new String[] {"使用", "丢弃"};
    static final String[] synthesizeDiscardLabels = new String[] {"合成", "丢弃"};
    static final String[] unequipDiscardLabels = new String[] {"卸下", "丢弃"};
    static final String[] buyCancelLabels = new String[] {"买进", "取消"};
    static final String[] sellCancelLabels = new String[] {"卖出", "取消"};
    static final String[] upgradeMessages = new String[] {
        "可以升级", "最高级别", "等级未达到", "技能点数不足"
    };
    /**
     * This is the left/right visiting order over skill grid indexes, a permutation of 0 to 7.
     */
    static final int[] slotOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    static byte screenState;
    byte mode;
    ImageGrid confirmMenu;
    boolean doubleExpEnabled = false;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean busy;
    static Tileset resourceLoader;
    Image skillIcon;
    Image bgImage;
    Image menuBgImage;
    Image cursorImage;
    public Image[] animations;
    Image shadowImage;
    Image healthBarImage;
    Image background2;
    int mainMenuIndex;
    int frameCount;
    /**
     * Index 0 holds the sound choice and index 2 is cleared when leaving screen 39.
     */
    public static byte[] flags = new byte[4];
    static Unit playerStats;
    byte difficulty = 2;
    int savedY;
    static String[] itemNames2 = new String[((Game) null).cacheSize];
    int skillFrame;
    int cursorIndex;
    int scrollOffset;
    String[] itemNames;
    Image[] animFrames;
    boolean inSubMenu;
    boolean returnToMenu = true;
    /**
     * The initial slot count. It becomes 48 after the inventory purchase.
     */
    static int inventorySize = 21;
    /**
     * This is parallel to slotSortValues, and -1 marks an empty slot. Keys must stay below 127 to
     * survive sorting.
     */
    static byte[] slotSortKeys;
    static byte[] slotSortValues;
    /**
     * Indexed by skill 0 to 7. A value above 0 means the skill is learned.
     */
    static byte[] itemCounts;
    int starKeyItem;
    int hashKeyItem;
    ImageGrid actionMenu;
    ImageGrid popupMenu;
    ImageGrid leftSkillList;
    ImageGrid skillTrainList;
    ImageGrid equipDialog;
    ImageGrid pendingItemMenu;
    ImageGrid bagMenu;
    ImageGrid equipMenu;
    ImageGrid menuPanel;
    ImageGrid animation;
    ImageGrid roleMenu;
    ImageGrid roleListMenu;
    ImageGrid chapterMenu;
    ImageGrid mapListMenu;
    ImageGrid mainMenuList;
    ImageGrid optionsMenu;
    ImageGrid bottomPanel;
    public static int gameState2;
    public static boolean gameFrozen = false;
    int infoIndex;
    private boolean buySkillLevel;
    private boolean showBuyHint;
    private boolean freeUpgrade;
    private boolean actionLocked;
    public int score;
    public int extraCount;
    ImageGrid quizMenu;
    /**
     * The number of lettered answers shown before the cancel entry.
     */
    static int cancelIndex;
    static int questionMode;

}
