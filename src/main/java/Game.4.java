import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class Game extends Screen implements Runnable, CommandListener {
    /**
     * The raw key is mapped to an action. -1 to -4 are up, down, left and right. -5 is fire. -6,
     * -7 and -11 are soft and back keys. 35, 42 and 48 to 57 are '#', '*' and '0' to '9'. The hud
     * takes keys first, then busy drops them, and then the current gameState chooses the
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

        switch (gameState) {
        case 11:
            switch (action) {
            case -7: {
                canMove2 = true;
                Image[] images;
                if (GameText.defaultIcons) {
                    images = splitFrames(bodyFont.loadImage("/i.png"), 16, 16);
                } else {
                    images = splitFrames(bodyFont.loadImage("/ii.png"), 16, 16);
                }
                // The icon strip is one row of 16x16 frames. It is centred for a width of 90, for
                // example (240-90)/2 = 75, and sits 75 pixels above the bottom of the screen.
                popupMenu = new ImageGrid(images, (screenWidth - 90) / 2, screenHeight - 75, 1, images.length);
                popupMenu.resetSelection();
                popupMenu.cellWidth = 18;
                popupMenu.cellHeight = 18;
                popupMenu.tooltips = helpMenuItems;
                popupMenu.focus();
                // Screen 16 routes later keys to popupMenu.
                gameState = 16;
                break;
            }
            case -6:
                showMainMenu();
                break;
            case -5:
                performAction();
                break;
            case -4:
                isDeathScreen = true;
                break;
            case -3:
                isLoadingSave = true;
                break;
            case -2:
                downHeld = true;
                break;
            case -1:
                isInitialized = true;
                break;
            case 35:
                // '#' and '*' use their bound items only when indexOfSlot returns an index of 0 or
                // more.
                if (indexOfSlot(2, 3) > -1) {
                    useItem(hudY);
                    refreshHud();
                }
                break;
            case 42:
                if (indexOfSlot(0, 1) > -1) {
                    useItem(cursorIndex);
                    refreshHud();
                }
                break;
            case 48:
                handleMenuChoice(soundIndex);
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
                if (skillLevels[skill] > 0) {
                    player.attackMode = skill;
                    bannerImage = animFrames[player.attackMode];
                    deaths = 0;
                    performAction();
                    break;
                }
                // A skill with no level shows a tip and banner 5 instead of being used.
                if (skillLevels[skill] <= 0) {
                    player.showCaption(skillLabels[skill] + "未习得!", 500);
                    showBanner(5);
                    break;
                }
                player.showCaption(" ", 500);
                showBanner(1);
                break;
            }
            case 57:
                showBanner(8);
                showEventMenu((byte) 11);
                break;
            default:
                break;
            }
            break;
        case 12:
            gameState2 = 3;
            gameState = 11;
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
                gameState = 11;
                break;
            case 5:
                parseScript(bodyFont, "/end.s");
                popupMenu = null;
                // Dividing before multiplying truncates first. For example, 5 gives 5/3*2 = 2,
                // whereas 5*2/3 would give 3.
                player.speedLimit = player.speedLimit / 3 * 2;
                break;
            case 1:
                // The grid gets its own copy, so changes made through it cannot reach the static
                // resurrectOptions.
                String[] choices = new String[resurrectOptions.length];
                for (int i = 0; i < choices.length; i++) {
                    choices[i] = resurrectOptions[i];
                }
                mainMenu = new ImageGrid((String) null, choices, 22,
                        12, choices.length, 1, 76);
                mainMenu.centerVertically();
                mainMenu.centerHorizontally();
                mainMenu.focus();
                mainMenu.setVisible(true);
                gameState = 108;
                if (altMode == false) {
                    showBanner(0);
                }
                break;
            }
            break;

        case 16:
            popupMenu.handleKey(action);
            if (action == -7 || action == -11) {
                popupMenu = null;
                gameState = 11;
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
                gameState = 16;
                popupMenu.focus();
            }
            break;

        case 18:
            equipDialog.handleKey(action);
            if (action == -7 || action == -11) {
                equipDialog = null;
                gameState = 11;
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
                    if (actionMenu.labels.equals(useDropActions)
                            || actionMenu.labels.equals(combineDropActions)) {
                        bagMenu.focus();
                    } else if (actionMenu.labels.equals(confirmLabels)) {
                        equipMenu.focus();
                    } else if (actionMenu.labels.equals(buyCancelActions)) {
                        menuPanel.focus();
                    } else if (actionMenu.labels.equals(sellCancelActions)) {
                        bagMenu.focus();
                    }
                    actionMenu = null;
                }
            } else {
                // When no sub-menu is open, a right press first moves focus to bagMenu and is
                // still passed to equipMenu. The bagMenu check below then sees bagMenu focused, so
                // the same press reaches bagMenu as well.
                if (!inBagTab) {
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
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == -1) {
                                bagItemIds[i] = Byte.MAX_VALUE;
                            }
                        }
                        // This is a selection sort on bagItemIds that swaps the matching
                        // itemCounts entry at the same time, so both arrays must stay the same
                        // length. Because it uses a strict less-than, slots with equal keys may
                        // swap their relative order.
                        for (int i = 0; i < bagItemIds.length - 1; i++) {
                            byte minVal = bagItemIds[i];
                            byte minId = itemCounts[i];
                            int minIdx = i;
                            for (int j = i + 1; j < bagItemIds.length; j++) {
                                if (bagItemIds[j] < minVal) {
                                    minVal = bagItemIds[j];
                                    minIdx = j;
                                    minId = itemCounts[j];
                                }
                            }
                            itemCounts[minIdx] = itemCounts[i];
                            itemCounts[i] = (byte) minId;
                            bagItemIds[minIdx] = bagItemIds[i];
                            bagItemIds[i] = (byte) minVal;
                        }
                        for (int i = 0; i < bagItemIds.length; i++) {
                            if (bagItemIds[i] == Byte.MAX_VALUE) {
                                bagItemIds[i] = -1;
                            }
                        }

                        // After sorting, types 1 and 2 rebuild their view by sending a throwaway
                        // 1x1 grid with row 1 selected through handleMenuAction. This replaces
                        // popupMenu. Any other type rebuilds bagMenu directly.
                        if (type == 2) {
                            popupMenu = new ImageGrid((String) null, (String[]) null, 1, 1, 1, 1, 0);
                            popupMenu.selected = 1;
                            inBagTab = true;
                            handleMenuAction(popupMenu, 0, 1);
                            menuPanel = createMenu(2);
                        } else if (type == 1) {
                            popupMenu = new ImageGrid((String) null, (String[]) null, 1, 1, 1, 1, 0);
                            popupMenu.selected = 1;
                            inBagTab = true;
                            handleMenuAction(popupMenu, 0, 1);
                            menuPanel = createMenu(1);
                            canMove2 = false;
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
                    inBagTab = false;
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
                        if (characterMenu != null) {
                            gameState = 55;
                        } else {
                            gameState = 11;
                        }
                        break;
                    }
                    if (popupMenu != null && !canMove2) {
                        gameState = 11;
                        popupMenu = null;
                    } else {
                        if (popupMenu != null && canMove2) {
                            gameState = 16;
                            popupMenu.focus();
                        }
                    }
                }
            }
            break;

        case 28:
            if (pendingItemMenu != null) {
                animation.getSelected();
                if (isConfirmKey(action)) {
                    // A free upgrade adds one level at no cost. Otherwise one skill point is
                    // spent, but only when points remain, the dialog's first label is the "can
                    // upgrade" text (compared by content), and the skill already has a level.
                    if (canLearn) {
                        skillLevels[animation.getSelected()] += 1;
                        pendingItemMenu = null;
                        int sel = animation.getSelected();
                        initAnimation();
                        animation.selected = sel;
                        animation.focus();
                        canLearn = false;
                    } else if (player.stepCounter > 0
                            && pendingItemMenu.labels[0].compareTo(levelUpMessages[0]) == 0
                            && skillLevels[animation.getSelected()] != 0) {
                        player.stepCounter -= 1;
                        skillLevels[animation.getSelected()] += 1;
                        pendingItemMenu = null;
                        // The selection is read before initAnimation() rebuilds the grid and is
                        // written back afterwards, so the cursor stays on the same skill.
                        int sel = animation.getSelected();
                        initAnimation();
                        animation.selected = sel;
                        animation.focus();
                    }
                    if (needsUnlock) {
                        needsUnlock = false;
                        // Each paid path here and below appends its event id and a comma to
                        // GameText.eventLog (for example "105,"), adds 50 to score, applies the
                        // purchase, and then saves.
                        if (GameText.canPay(0)) {
                            mapIndex = 105;
                            String eventEntry = "" + mapIndex + ",";
                            GameText.eventLog = GameText.eventLog + eventEntry;
                            score += 50;
                            skillLevels[animation.getSelected()] += 1;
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
                        if (GameText.canPay(0)) {
                            mapIndex = 106;
                            String eventEntry = "" + mapIndex + ",";
                            GameText.eventLog = GameText.eventLog + eventEntry;
                            score += 50;
                            // This paid option grants 3 skill points.
                            player.stepCounter += 3;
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
                    dialogImage = null;
                    cursorImage = null;
                    System.gc();
                    if (popupMenu == null) {
                        if (characterMenu != null) {
                            gameState = 55;
                        } else {
                            gameState = 11;
                        }
                        break;
                    }
                    gameState = 16;
                    popupMenu.focus();
                }
            }
            break;

        case 38:
            roleMenu.handleKey(action);
            if (action == -7 || action == -11) {
                roleMenu = null;
                gameState = 104;
            }
            break;

        case 39:
            if (equipDialog != null) {
                if (action == -7 || action == -11) {
                    gameState = 18;
                    equipDialog.focus();
                }
            } else if (popupMenu != null) {
                if (action == -7 || action == -11) {
                    gameState = 16;
                    popupMenu.focus();
                }
            } else if (roleListMenu == null) {
                if (action == -7 || action == -11) {
                    // Leaving this screen with no menu open clears flags[2].
                    flags[2] = 0;
                    saveOptions();
                    gameState = 11;
                }
            } else {
                if (action == -7 || action == -11) {
                    gameState = 41;
                    roleListMenu.focus();
                }
            }
            break;

        case 41:
            roleListMenu.handleKey(action);
            if (action == -7 || action == -11) {
                roleListMenu = null;
                System.gc();
                gameState = 104;
            }
            break;

        case 42:
            if (action == -7 || action == -11) {
                gameState = 11;
            }
            break;

        case 43:
            chapterMenu.handleKey(action);
            if (action == -7 || action == -11) {
                chapterMenu = null;
                System.gc();
                gameState = 11;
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
                gameState = 11;
            }
            break;

        case 48:
            optionsMenu.handleKey(action);
            if (action == -7 || action == -11) {
                if (optionsMenu != null) {
                    optionsMenu = null;
                    System.gc();
                    gameState = 104;
                    saveMenu.focus();
                }
            }
            break;

        case 49:
            optionsMenu.handleKey(action);
            if (action == -7 || action == -11) {
                if (optionsMenu != null) {
                    optionsMenu = null;
                    System.gc();
                    gameState = 18;
                    equipDialog.focus();
                }
            }
            break;

        case 50:
            bottomPanel.handleKey(action);
            if (action == -7 || action == -11) {
                bottomPanel = null;
                gameState = 38;
                roleMenu.focus();
            }
            break;

        case 52:
            resume();
            break;

        case 55:
            characterMenu.handleKey(action);
            if (action == -7 || action == -11) {
                characterMenu = null;
                System.gc();
                gameState = 11;
            }
            break;

        case 68:
            // Quiz screen
            if (eventDialog == null) {
                switch (action) {
                case -2: // DOWN
                    downHeld = true;
                    break;
                case -1: // UP
                    isInitialized = true;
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
                        eventDialog = new ImageGrid("请选择", options, 0, 0,
                                (options.length > 5) ? 5 : options.length, 1, 100);
                        eventDialog.centerVertically();
                        eventDialog.centerHorizontally();
                    } else {
                        String[] options = new String[]{"答题"};
                        eventDialog = new ImageGrid((String) null, options, 0, 0, options.length, 1, 100);
                        eventDialog.centerVertically();
                        eventDialog.centerHorizontally();
                    }
                    break;
                }
            } else {
                eventDialog.handleKey(action);
                // Only -7 closes the quiz dialog here. The -11 code is passed to the grid but does
                // not close it.
                if (action == -7) {
                    eventDialog = null;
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
                    player.mode = 30;
                    assignVariable("ch", 7);
                    gameState = 11;
                    showTextDialog("转职成功!", 500, false);
                }
            }
            if (action == -7 || action == -11) {
                gameState = 11;
            }
            // The save runs on every key in this screen, including keys that change nothing.
            saveRecord();
            break;

        case 78:
            // Paid extras
            if (action == -5 || action == -6) {
                switch (infoIndex) {
                case 0: // Double EXP
                    if (active) {
                        showTextDialog("已开启!", 2000, false);
                        break;
                    } else if (GameText.canPay(0)) {
                        mapIndex = 100;
                        String eventEntry = "" + mapIndex + ",";
                        GameText.eventLog = GameText.eventLog + eventEntry;
                        score += 50;
                        active = true;
                        saveRecord();
                        showTextDialog("双倍经验开启!", 500, false);
                        break;
                    }
                    break;
                case 1: // Magic cap increase
                    if (GameText.canPay(0)) {
                        mapIndex = 101;
                        String eventEntry = "" + mapIndex + ",";
                        GameText.eventLog = GameText.eventLog + eventEntry;
                        score += 50;
                        // The bonus rate is 50 - bodyWidth/16, floored at 2, and the floor applies
                        // once bodyWidth reaches 768. The cap is divided by 100 before multiplying,
                        // so it grows in whole hundreds. For example, a cap of 320 gives a rate of
                        // 30 and grows by 3*30 = 90 to 410, while the dialog reports 30%. A cap
                        // below 100 does not grow at all.
                        int rate = 50 - player.bodyWidth / 16;
                        int percent = 0;
                        if (rate < 2) {
                            rate = 2;
                        }
                        percent = rate;
                        player.bodyWidth += player.bodyWidth / 100 * percent;
                        saveRecord();
                        showTextDialog("法术上限增加" + percent + "% !", 2000, false);
                        break;
                    }
                    break;
                case 2: // Extra inventory
                    // One purchase adds 27 slots, taking the initial 21 to 48. At 48 or more,
                    // further purchases are refused.
                    if (bagItemIds.length >= 48) {
                        showTextDialog("已经是最大限度，不可购买", 1000, false);
                        break;
                    } else {
                        if (GameText.canPay(0)) {
                            mapIndex = 102;
                            String eventEntry = "" + mapIndex + ",";
                            GameText.eventLog = GameText.eventLog + eventEntry;
                            score += 50;
                            byte[] oldSlotKeys = bagItemIds;
                            byte[] oldSlotValues = itemCounts;
                            bagItemIds = null;
                            itemCounts = null;
                            bagItemIds = new byte[oldSlotKeys.length + 27];
                            itemCounts = new byte[oldSlotValues.length + 27];
                            int i;
                            // All new slots first start empty (key -1, value 0). The old contents
                            // are then copied to the front. Both arrays grow together so they keep
                            // the same length.
                            for (i = 0; i < bagItemIds.length; i++) {
                                bagItemIds[i] = -1;
                                itemCounts[i] = 0;
                            }
                            for (i = 0; i < oldSlotKeys.length; i++) {
                                bagItemIds[i] = oldSlotKeys[i];
                                itemCounts[i] = oldSlotValues[i];
                            }
                            // inventorySize follows the array length, and the bag menu is
                            // rebuilt so it shows the new slot count.
                            inventorySize = bagItemIds.length;
                            bagMenu = createMenu(0);
                            saveRecord();
                            showTextDialog("购买成功！", 2000, false);
                            break;
                        }
                        break;
                    }
                }
            }
            if (action == -7 || action == -11) {
                if (characterMenu == null) {
                    gameState = 11;
                } else {
                    gameState = 55;
                    characterMenu.focus();
                }
            }
            break;

        case 80:
            // Sound on/off prompt
            if (action == -6) {
                // flags[0] records the sound choice: 1 is on and 0 is off.
                flags[0] = 1;
                setSoundOption(true);
                loadResources();
            }
            if (action == -7) {
                flags[0] = 0;
                setSoundOption(false);
                loadResources();
            }
            break;

        case 96:
            // Phoenix: buy or revive
            if (action == -5 || action == -6) {
                // If the phoenix is owned and still available, reviving consumes one item from
                // slot 35. The counter is set to a fifth of max HP, for example 250 becomes 50.
                // Buying the phoenix also revives at once, leaving it marked unavailable.
                if (altMode) {
                    if (effectsOn == false) {
                        showTextDialog("已获得!", 2000, false);
                    } else {
                        if (countSlot(35) >= 1) {
                            removeSlot(35, 1);
                            effectsOn = false;
                            gameState = 98;
                            counter = player.maxHp / 5;
                            saveRecord();
                            showTextDialog("已复活!", 2000, false);
                        } else {
                            showTextDialog("灵兽石不足!", 2000, false);
                        }
                    }
                } else if (GameText.canPay(0)) {
                    mapIndex = 104;
                    String eventEntry = "" + mapIndex + ",";
                    GameText.eventLog = GameText.eventLog + eventEntry;
                    score += 50;
                    altMode = true;
                    effectsOn = false;
                    counter = player.maxHp / 5;
                    gameState = 98;
                    saveRecord();
                    showTextDialog("获得彩翼凤凰!", 2000, false);
                } else {
                    // When payment is not made, the game returns to the battle menu if there is
                    // one. Otherwise it goes to the confirm dialog if one is pending, or else to
                    // the map screen.
                    if (confirmMenu == null) {
                        if (characterMenu != null) {
                            gameState = 55;
                        } else {
                            gameState = 11;
                        }
                    } else {
                        gameState = 98;
                    }
                }
            }
            if (action == -7 || action == -11) {
                bossSprite = null;
                if (confirmMenu == null) {
                    if (characterMenu != null) {
                        gameState = 55;
                    } else {
                        gameState = 11;
                    }
                } else {
                    gameState = 98;
                }
            }
            break;

        case 97:
            // Golden roc: buy or revive
            if (action == -5 || action == -6) {
                // This follows the same flow as the phoenix, except that the counter is not set.
                if (tutorialShown) {
                    if (deathPending == false) {
                        showTextDialog("已获得!", 2000, false);
                    } else if (countSlot(35) >= 1) {
                        removeSlot(35, 1);
                        deathPending = false;
                        gameState = 98;
                        saveRecord();
                        showTextDialog("已复活!", 2000, false);
                    } else {
                        showTextDialog("灵兽石不足!", 2000, false);
                    }
                } else if (GameText.canPay(0)) {
                    mapIndex = 103;
                    String eventEntry = "" + mapIndex + ",";
                    GameText.eventLog = GameText.eventLog + eventEntry;
                    score += 50;
                    tutorialShown = true;
                    deathPending = false;
                    gameState = 98;
                    saveRecord();
                    showTextDialog("获得金翅大鹏!", 2000, false);
                } else {
                    if (confirmMenu == null) {
                        if (characterMenu == null) {
                            gameState = 11;
                        } else {
                            gameState = 55;
                        }
                    } else {
                        gameState = 98;
                    }
                }
            }
            if (action == -7 || action == -11) {
                dialogPanel = null;
                if (confirmMenu == null) {
                    if (characterMenu != null) {
                        gameState = 55;
                    } else {
                        gameState = 11;
                    }
                } else {
                    gameState = 98;
                }
            }
            break;

        case 98:
            // With no battle menu open, the game drops back to screen 11 and re-dispatches the
            // same key, so that press is handled by the map screen straight away.
            if (confirmMenu != null) {
                confirmMenu.handleKey(action);
                if (action == -7 || action == -11) {
                    if (confirmMenu != null) {
                        confirmMenu = null;
                        dialogPanel = null;
                        bossSprite = null;
                        System.gc();
                        gameState = 16;
                        // popupMenu must be non-null on this path, because the game returns to it.
                        popupMenu.focus();
                    }
                }
            } else {
                gameState = 11;
                handleKey(action);
            }
            break;

        case 101: {
            // Build the main menu, with an optional extra first item
            String[] menuItems;
            // When a continue entry exists it is placed first and the standard labels shift down
            // by one. Screen 104 undoes this shift.
            if (GameText.hasContinue) {
                menuItems = new String[mainMenuItems.length + 1];
                menuItems[0] = GameText.continueLabel;
            } else {
                menuItems = new String[mainMenuItems.length];
            }
            for (int i = 0; i < mainMenuItems.length; i++) {
                if (GameText.hasContinue) {
                    menuItems[i + 1] = mainMenuItems[i];
                } else {
                    menuItems[i] = mainMenuItems[i];
                }
            }
            saveMenu = new ImageGrid((String) null, menuItems, 0, 10, menuItems.length, 1, 60);
            saveMenu.centerText = 1;
            gameState = 104;
            break;
        }

        case 102:
            // The map list takes keys only when frameCount is 0 or 2. The repaint is forced on
            // every key regardless.
            if (frameCount == 2 || frameCount == 0) {
                mapListMenu.handleKey(action);
                if (action == -7 || action == -11) {
                    mapListMenu = null;
                    gameState = 41;
                }
            }
            repaint();
            serviceRepaints();
            break;

        case 104:
            // Main menu
            saveMenu.handleKey(action);
            // Adding 1 when there is no continue entry keeps introTick fixed at 0 = continue,
            // 1 = start, 2 = help, 3 = options, 4 = quit. For example, picking the second row with
            // no continue entry gives 2, help.
            if (GameText.hasContinue) {
                introTick = saveMenu.getSelected();
            } else {
                introTick = saveMenu.getSelected() + 1;
            }
            switch (action) {
            case -11:
            case -7:
                // Screen 101 rebuilds the main menu on the next key, and that key is used up by
                // the rebuild.
                gameState = 101;
                break;
            case -6:
            case -5: // FIRE
            case 53: // button 5
                switch (introTick) {
                case 0:
                    App.instance.open("" + GameText.continueTarget);
                    break;
                case 1:
                    loadCharacters();
                    gameState = 38;
                    break;
                case 2:
                    // Help
                    String[] helpItems = new String[helpSubMenu.length];
                    for (int i = 0; i < helpItems.length; i++) {
                        helpItems[i] = helpSubMenu[i];
                    }
                    roleListMenu = new ImageGrid((String) null, helpItems, 22, 100,
                            helpItems.length, 1, 73);
                    roleListMenu.centerHorizontally();
                    roleListMenu.centerVertically();
                    roleListMenu.focus();
                    roleListMenu.setVisible(true);
                    gameState = 41;
                    break;
                case 3:
                    // Options
                    String[] optItems = new String[audioMenu.length];
                    for (int i = 0; i < optItems.length; i++) {
                        optItems[i] = audioMenu[i];
                    }
                    optionsMenu = new ImageGrid((String) null, optItems, 22, 100,
                            optItems.length, 1, 83);
                    updateOptionLabels();
                    optionsMenu.centerHorizontally();
                    optionsMenu.centerVertically();
                    optionsMenu.focus();
                    optionsMenu.setVisible(true);
                    gameState = 48;
                    break;
                case 4:
                    // Quit
                    gameState = -1;
                    if (music != null) {
                        music = null;
                    }
                    App.shutdown();
                    return;
                }
                if (gameState != -1) {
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
    public int mapIndex;
    ImageGrid mainMenu;
    static final String[] resurrectOptions = new String[] {
        "复活", "取消"
    };
    int cursorPos = 0;
    public static int menuType = -1;
    static int soundIndex = 0;
    int[] exp = new int[] {
        9, 21, 25, 31, 34, 41, 47,
        49, 51, 53
    };
    TextField nameField;
    int flashTicks = 0;
    static boolean tutorialShown = false;
    static boolean overlayShown = false;
    static boolean deathPending = true;
    static boolean altMode = false;
    static boolean effectsOn = true;
    /**
     * Set to a fifth of max HP when the phoenix revives.
     */
    static int counter;
    ImageGrid confirmMenu;
    ImageGrid dialogPanel;
    ImageGrid bossSprite;
    static final String[] mainMenuItems = new String[] {
        "开始游戏", "帮助信息", "游戏设置", "退出游戏"
    };
    static final String[] helpMenuItems = new String[] {
        "人物", "装备", "技能", "灵兽", "帮助", "互动"
    };
    static final String[] helpSubMenu = new String[] {"游戏帮助", "按键操作", "游戏关于"};
    static final String[] audioMenu = new String[] {"音乐音效", "光影效果", "帮助提示"};
    static final String[] useDropActions = new String[] {"使用", "丢弃"};
    static final String[] combineDropActions = new String[] {"合成", "丢弃"};
    static final String[] confirmLabels = new String[] {"卸下", "丢弃"};
    static final String[] buyCancelActions = new String[] {"买进", "取消"};
    static final String[] sellCancelActions = new String[] {"卖出", "取消"};
    static final String[] levelUpMessages = new String[] {
        "可以升级", "最高级别", "等级未达到", "技能点数不足"
    };
    /**
     * This is the left/right visiting order over skill grid indexes, a permutation of 0 to 7.
     */
    static final int[] slotOrder = {2, 0, 3, 5, 1, 4, 6, 7};
    static byte gameState;
    byte mode;
    ImageGrid characterMenu;
    boolean active = false;
    public static boolean isInitialized;
    public static boolean downHeld;
    public static boolean isLoadingSave;
    public static boolean isDeathScreen;
    public static boolean busy;
    static Tileset bodyFont;
    Image bannerImage;
    Image bgImage;
    Image dialogImage;
    Image cursorImage;
    public Image[] animFrames;
    Image shadowImage;
    Image healthBarImage;
    Image background2;
    int introTick;
    int frameCount;
    /**
     * Index 0 holds the sound choice and index 2 is cleared when leaving screen 39.
     */
    public static byte[] flags = new byte[4];
    static Unit player;
    byte difficulty = 2;
    int savedY;
    static String[] itemNames2 = new String[((Game) null).cacheSize];
    int deaths;
    int quest;
    int lastCellIndex;
    String[] itemNames;
    Image[] animations;
    boolean inBagTab;
    boolean canMove2 = true;
    /**
     * The initial slot count. It becomes 48 after the inventory purchase.
     */
    static int inventorySize = 21;
    /**
     * This is parallel to itemCounts, and -1 marks an empty slot. Keys must stay below 127 to
     * survive sorting.
     */
    static byte[] bagItemIds;
    static byte[] itemCounts;
    /**
     * Indexed by skill 0 to 7. A value above 0 means the skill is learned.
     */
    static byte[] skillLevels;
    int cursorIndex;
    int hudY;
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
    ImageGrid saveMenu;
    ImageGrid optionsMenu;
    ImageGrid bottomPanel;
    public static int gameState2;
    public static boolean forceLargeUi = false;
    int infoIndex;
    private boolean needsUnlock;
    private boolean showBuyHint;
    private boolean canLearn;
    private boolean actionLocked;
    public int score;
    public int countC;
    ImageGrid eventDialog;
    /**
     * The number of lettered answers shown before the cancel entry.
     */
    static int cancelIndex;
    static int questionMode;

}
