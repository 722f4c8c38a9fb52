/*
 * Runs the game's screens as a state machine on a MIDP Canvas. Each paint call first starts or
 * pauses music by world.screen, then switches on currentState to update that screen and queue draw
 * requests into SpriteRenderer slots, each with a layer, and ends by sorting the queued slots by
 * layer and drawing them. keyPressed switches on the same state to move cursors and call
 * changeState, which zeroes the shared menuIndex and keeps previousState so help, options and
 * about can return. menuIndex is both a menu cursor and a per-state frame counter, and
 * transitionStep counts up through drawTransition and back down through drawFadeOut between
 * levels.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Most of the state lives in static fields shared with other classes; the constructor stores this
 * canvas in instance.
 */
public final class GameCanvas extends Canvas
{
    
    /**
     * Queues image 60 as a 5 by 7 grid of 48 px tiles, shifted 2 px above the scroll origin, so
     * the grid spans 240 by 336 px and covers the 240 by 320 screen; the last tile, i 4 and j 6,
     * lands at scrollX + 192, scrollY + 286. Image 69 is then placed 135 px above the bottom edge.
     * Both use layer 0, so the menu panels queued afterwards on layers 1 to 3 draw over them.
     */
    private void drawBoard()
    {
        for (int i = 0; i < 5; i++)
            for (int j = 0; j < 7; j++)
            {
                SpriteRenderer.addImageSlot(60, TileMap.scrollX + i*48, TileMap.scrollY + j * 48 - 2, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
            }

        SpriteRenderer.addImageSlot(69, TileMap.scrollX, TileMap.scrollY + screenHeight - 135, Graphics.TOP | Graphics.LEFT, (byte) 0, 0);
    }
    
    /**
     * changeState zeroes menuIndex on entry, so here it counts this screen's frames: the outlined
     * line is queued on each call, and on the eighth call menuIndex reaches 8 and
     * GameMIDlet.exitGame is called.
     */
    private void drawExitScreen(Graphics g)
    {
        g.setFont(smallFont);
        String[] exitText = {
            "正在退出游戏"
        };
        
        g.setFont(smallFont);
        for (int j = 0; j < exitText.length; ++j)
        {
            // Lines are centred on x 120, half the 240 px width, 20 px apart starting at y 25.
            SpriteRenderer.addTextSlotOutlined((byte) 4, exitText[j], 120, 25 + 20 * j, Graphics.TOP | Graphics.HCENTER, 0x00FFFF, 0xFF0000, 1);
        }
        
        if (++menuIndex > 7)
        {
            GameMIDlet.exitGame();
        }
           
    }
    
    /**
     * Runs once per paint in stateMenuIntro. introTimer starts at 0 and grows by 50 per frame:
     * frame 1 loads the dialogue, frame 2 (timer 50) requests images 59 to 68, and the timer
     * passes 50, 100, 150, 200, 250; on frame 6 it is at least 240, so it is reset, animFrame is
     * zeroed and stateNewGameLoad begins. The dialogue loads only on a frame where introTimer is
     * exactly 0.
     */
    public void updateIntro()
    {
        if (introTimer == 0)
        world.loadDialogue();
        
        if (introTimer == 50)
        {
            // The returned images are not kept; the calls are made only for their effect inside
            // SpriteRenderer. loadImages later clears these same ten slots, plus slot 33.
            SpriteRenderer.getImage(59);
            SpriteRenderer.getImage(60);
            SpriteRenderer.getImage(61);
            SpriteRenderer.getImage(62);
            SpriteRenderer.getImage(63);
            SpriteRenderer.getImage(64);
            SpriteRenderer.getImage(65);
            SpriteRenderer.getImage(66);
            SpriteRenderer.getImage(67);
            SpriteRenderer.getImage(68);
        }
        
        // These tables are built only here, and drawMenuPanel indexes them with menuIndex 0..4, so
        // this intro must run before the in-game menu is shown. Each entry lines up with a 49x13
        // cell of image 72 as clipped in drawMainMenu: x 0 is plain, x 49 highlighted.
        menuEntryRects = new short[][]{
            {0,78,49,13},
            {0,26,49,13},
            {0,39,49,13},
            {0,52,49,13},
            {0,91,49,13},
        };
        
        menuHighlightRects = new short[][]{
            {49,78,49,13},
            {49,26,49,13},
            {49,39,49,13},
            {49,52,49,13},
            {49,91,49,13},
        };
        
        // The full-screen fill is black on layer 0, and the progress line is 1 px high at y 290
        // with width introTimer, so it grows 50 px per frame: 50, 100, 150, 200, then 250, wider
        // than the 240 px screen.
        if (introTimer < 240)
        {
            introTimer += 50;
            
            SpriteRenderer.addFillableRectSlot((byte) 1, 0, 0, screenWidth, screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 0);
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX , 290 + TileMap.scrollY, introTimer, 1, true, Graphics.TOP | Graphics.LEFT, 0xFF0000, 1);
        }
        else
        {
            // Resetting introTimer means a later entry into this state starts again from frame 1.
            introTimer = 0;
            animFrame = 0;
            changeState(stateNewGameLoad);
        }
    }
    
    /**
     * Images 70 and 71 form a panel that opens by 6 px per frame of slideProgress. Image 70 shows
     * its top slideProgress*6 rows ending at y 176, so it grows upward; image 71 shows its bottom
     * rows starting at y 164, so it grows downward. At slideProgress 13 both are 78 px high: image
     * 70 spans y 98 to 176, and image 71 shows its source rows 0 to 78 from y 164.
     */
    private void drawMainMenu(Graphics g)
    {
        drawBoard();
        SpriteRenderer.addClippedImageSlot(70, TileMap.scrollX + 56, TileMap.scrollY + 176 - slideProgress * 6, 0, 0, 124, slideProgress * 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
        SpriteRenderer.addClippedImageSlot(71, TileMap.scrollX + 56, TileMap.scrollY + 164, 0, 78 - slideProgress * 6, 124, slideProgress * 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);

        // Entries appear from slideProgress 13, the same threshold keyPressed requires before it
        // moves the cursor or accepts a choice. Row i comes from source y 13*i of image 72, column
        // 0, placed 20 px apart from y 108; the chosen row is queued again on layer 3 from column
        // 49.
        if (slideProgress >= 13)
        {
            // draw the six menu entries
            for (int i = 0; i < 6; i++)
            {
                SpriteRenderer.addClippedImageSlot(72, TileMap.scrollX + 93, TileMap.scrollY + 108 + i * 20, 0, i * 13, 49, 13, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
            }

            // For menuIndex 2 the highlight is the source cell at (49, 26), drawn at y 148, and
            // both arrows sit at y 151, at x 80 and x 145, on either side of it.
            SpriteRenderer.addClippedImageSlot(72, TileMap.scrollX + 93, TileMap.scrollY + 108 + menuIndex * 20, 49, menuIndex * 13, 49, 13, Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
            SpriteRenderer.addClippedImageSlot(73, TileMap.scrollX + 80, TileMap.scrollY + 111 + menuIndex * 20, 0, animFrame * 7, 7, 7, Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
            SpriteRenderer.addClippedImageSlot(73, TileMap.scrollX + 145, TileMap.scrollY + 111 + menuIndex * 20, 0, animFrame * 7, 7, 7, Graphics.TOP | Graphics.LEFT, (byte) 0, 3);

            // animFrame alternates between 0 and 1 here, which picks the 7 px row of image 73 used
            // by both arrows, so they change frame on every paint.
            ++animFrame;
            animFrame %= 2;
        }

        // slideProgress stops at 14 and stays there until a menu choice sets it back to 0.
        if (slideProgress < 14)
            slideProgress++;
    }
    
    /**
     * In-game menu, drawn like the main menu but with five entries from menuEntryRects. The cursor
     * range in keyPressed is 0..4.
     */
    private void drawMenuPanel(Graphics g, int x, int y)
    {
        // Shares slideProgress and animFrame with drawMainMenu, so the panel slides open only if
        // slideProgress was reset, as choosing entry 0 of either menu does; otherwise it appears
        // already open.
        drawBoard();
        SpriteRenderer.addClippedImageSlot(70, TileMap.scrollX + 56, TileMap.scrollY + 176 - slideProgress * 6, 0, 0, 124, slideProgress * 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);
        SpriteRenderer.addClippedImageSlot(71, TileMap.scrollX + 56, TileMap.scrollY + 164, 0, 78 - slideProgress * 6, 124, slideProgress * 6, Graphics.TOP | Graphics.LEFT, (byte) 0, 1);

        if (slideProgress >= 13)
        {
            // draw the five menu entries
            for (int i = 0; i < menuEntryRects.length; i++)
            {
                // Rows come from the tables built in updateIntro rather than from i*13, so this
                // menu uses source rows 6, 2, 3, 4 and 7 of image 72 (y 78, 26, 39, 52, 91); image
                // 72 must therefore be at least 104 px high.
                SpriteRenderer.addImageSlotFromShorts(72, TileMap.scrollX + 93, TileMap.scrollY + 108 + i * 20, menuEntryRects[i], Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
            }

            // menuHighlightRects[menuIndex] needs menuIndex in 0..4; changeState sets it to 0 on
            // entry and keyPressed wraps it within that range.
            SpriteRenderer.addImageSlotFromShorts(72, TileMap.scrollX + 93, TileMap.scrollY + 108 + menuIndex * 20, menuHighlightRects[menuIndex], Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
            SpriteRenderer.addClippedImageSlot(73, TileMap.scrollX + 80, TileMap.scrollY + 111 + menuIndex * 20, 0, animFrame * 7, 7, 7, Graphics.TOP | Graphics.LEFT, (byte) 0, 3);
            SpriteRenderer.addClippedImageSlot(73, TileMap.scrollX + 145, TileMap.scrollY + 111 + menuIndex * 20, 0, animFrame * 7, 7, 7, Graphics.TOP | Graphics.LEFT, (byte) 0, 3);

            ++animFrame;
            animFrame %= 2;
        }

        if (slideProgress < 14)
            slideProgress++;
    }
    
    /**
     * Draws at once through g rather than queueing a slot, so anything queued during the same
     * paint appears on top of it regardless of layer. The rectangle starts at the current origin,
     * so after a translate it moves by the same amount.
     */
    public void fillScreen(Graphics g, int rgb)
    {
        g.setColor(rgb);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }
    
    /**
     * Runs in stateNewGameLoad. Image 68 is queued at the scroll origin on layer 2 each frame, and
     * splashTimer counts calls: on the 26th call it exceeds 25, is reset, and the main menu
     * begins. A soft-left press in this state leaves earlier, through stateAboutScreen.
     */
    public void updateSplash()
    {
        SpriteRenderer.addImageSlot(68, TileMap.scrollX, TileMap.scrollY, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);

        if (++splashTimer > 25)
        {
            splashTimer = 0;
            changeState(stateMainMenu);
        }
    }
    
    /**
     * Shows one page of numColumns*numRows characters, chosen by storyPage, in 18 px columns and
     * 42 px rows. With 8x4 a page holds 32 characters: storyPage 2 starts at index 64, and
     * character 70 lands in column 6, row 0. Both dimensions must be nonzero.
     */
    public void drawTypewriterText(int x, int y, int numColumns, int numRows, String text, boolean edge, int time)
    {
        int count = 0;
        int startIndex = storyPage * numColumns * numRows;
        textLength = text.length();
        char[] textChars = new char[textLength];
        char[] sourceChars = text.toCharArray();
        int maxDisplay;

        // A page that runs past the end shows only the remainder (length % page size). A storyPage
        // beyond the text clamps to the last partial page. When the length is an exact multiple of
        // the page size, that start is the end of the text and nothing is drawn.
        if (startIndex < textLength)
        {
            // Because startIndex is a whole multiple of the page size, textLength % page here
            // equals the characters left, textLength - startIndex: with 100 characters and 32 per
            // page, page 3 starts at 96 and shows 4.
            if (startIndex + numColumns * numRows > textLength)
            {
                maxDisplay = textLength % (numColumns * numRows);
            }
            else
            {
                maxDisplay = numColumns * numRows;
            }
        }
        else
        {
            // Example: with 100 characters and 32 per page, storyPage 5 gives startIndex 160,
            // which is set back to 96 with 4 characters to draw.
            startIndex = textLength / (numColumns * numRows) * (numColumns * numRows);
            maxDisplay = textLength % (numColumns * numRows);
        }

        // Each character is queued as its own one-character text slot. Columns use j % numColumns
        // directly, which matches the position within the page because startIndex is a multiple of
        // numColumns: with 8 by 4, index 45 gives column 5 and row (45 % 32) / 8 = 1, so it lands
        // at x + 90, y + 42.
        for (int j = startIndex; j < maxDisplay + startIndex; j++)
        {
            char[] letter = new char[1];
            letter[0] = sourceChars[j];
            String letterText = new String(letter);
            if (edge)
            {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT (16 + 4). With edge set the glyph is
                // white with a blue outline; otherwise it is plain black.
                SpriteRenderer.addTextSlotOutlined((byte) 4, letterText, x + (j % numColumns) * 18, y + (j % (numColumns * numRows) / numColumns) * 42, 20, 0xFFFFFF, 0x5460FF, time);
            }
            else
            {
                SpriteRenderer.addTextSlot((byte) 4, letterText, x + (j % numColumns) * 18, y + (j % (numColumns * numRows) / numColumns) * 42, 20, 0x000000, time);
            }
        }
    }
    
    /**
     * menuIndex counts frames here. Every 30 frames the page advances. After frame 150, storyPage
     * and the scroll are reset and the main menu returns.
     */
    private void updateStory()
    {
        // changeState zeroed menuIndex on entry, so pages change at frames 30, 60, 90, 120 and
        // 150; the page reached at frame 150 is drawn for that one frame before frame 151 leaves.
        // Pages past the text fall back to the last partial page in drawTypewriterText.
        if (++menuIndex > 150)
        {
            // storyPage is reset so the next story starts again at page 0.
            storyPage = 0;
            world.stage.setScroll(0, 0);
            changeState(stateMainMenu);
        }
        else
        {
            if (menuIndex % 30 == 0) 
                storyPage++;
            // Fixed screen position 13, 18 with 8 columns and 4 rows: 32 characters a page,
            // columns from x 13 to 139 and rows from y 18 to 144.
            drawTypewriterText(13, 18, 8, 4,storyText, true, 50);
        }
    }
    
    /**
     * Runs for one frame in stateStartup: the board is queued and drawn at the end of this paint,
     * and the next paint shows the main menu.
     */
    private void drawStartScreen()
    {
        drawBoard();
        changeState(stateMainMenu);
    }
    
    /**
     * Moves stateAboutScreen on to stateStartup, the first of the two one-frame steps that lead to
     * the main menu.
     */
    public void drawTitleScreen(Graphics g)
    {            
        changeState(stateStartup);
    }
    
    /**
     * Shared by the three splash states: logo picks image 35, 74 or 5, and menuIndex, zeroed by
     * changeState, counts frames. For 11 frames the logo is drawn straight to g, centred on a
     * white screen; on the 12th the method calls keyPressed(keyNum0), which takes the same path as
     * a real key: it clears that image slot and moves to the next splash state, or to
     * stateMenuIntro after the third. That call also sets keyHeld.
     */
    private void drawLogoScreen(Graphics g, int logo)
    {
        // logoImage stays null for any other value; the only callers pass the three splash
        // constants.
        Image logoImage = null;
        switch (logo)
        {
            case stateSplashA:
                logoImage = SpriteRenderer.getImage(35);
                break;
            case stateSplashB:
                logoImage = SpriteRenderer.getImage(74);
                break;
            case stateSplashC:
                logoImage = SpriteRenderer.getImage(5);
                break;
        }
        if (++menuIndex < 12)
        {
            fillScreen(g, 0xFFFFFF);
            g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        else
        {
            keyPressed(keyNum0);
        }
    }

    protected void paint(Graphics g)
    {
        // Music follows world.screen: track 0 below 200 except screen 109, track 1 from 200 up. It
        // is skipped while sound is off or the game is paused (running false), and during the
        // splash, fade-in and intro states. play is called on each frame that meets these
        // conditions.
        if (!soundOff && running)
        {
            if (currentState != stateSplashA
                    && currentState != stateSplashC
                    && currentState != stateFadeIn
                    && currentState != stateSplashB
                    && currentState != stateMenuIntro)
            {
                if (world.screen < 200)
                {
                    if (world.screen != 109)
                    {
                        soundPlayer.play(0);
                    }
                }
                else
                {
                    soundPlayer.play(1);
                }
            }
        }

        // While running is false, as after soft-right in game, all sound is stopped and the player
        // is dropped; keyPressed in statePaused and showNotify create a new one.
        if (!running)
        {
            SoundPlayer.stopAll();
            soundPlayer = null;
        }

        // largeFont is the default on each frame; screens that want small text set smallFont
        // themselves.
        g.setFont(largeFont);

        switch (currentState)
        {
            case stateSplashA:
                drawLogoScreen(g, stateSplashA);
                break;
            case stateSplashB:
                drawLogoScreen(g, stateSplashB);
                break;
            case stateSplashC:
                drawLogoScreen(g, stateSplashC);
                break;
            case stateStartup:
                drawStartScreen();
                break;
            case stateFadeIn:
                animFrame++;
                drawLevelIntro(g);
                break;
            case stateMainMenu:
                fillScreen(g, 0);
                drawMainMenu(g);
                break;
            case stateGameMenu:
                // Slot coordinates here are given as TileMap.scroll plus a screen offset, so
                // shifting the origin by minus the scroll puts each one back at its screen offset.
                g.translate(-TileMap.scrollX, -TileMap.scrollY);
                drawMenuPanel(g, TileMap.scrollX, TileMap.scrollY);
                break;
            case stateOptionsConfirm:
                g.translate(-TileMap.scrollX, -TileMap.scrollY);
                fillScreen(g, 0);
                drawSettingsScreen(g);
                g.setFont(smallFont);
                // Soft-key labels at the bottom corners on layer 201, above the settings screen's
                // layers 5 and 10.
                SpriteRenderer.addTextSlotOutlined((byte) 4, "确定", TileMap.scrollX + 2, TileMap.scrollY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 201);

                SpriteRenderer.addTextSlotOutlined((byte) 4, "返回", TileMap.scrollX + 200, TileMap.scrollY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 201);

                
                break;
            case stateHelp:
                // translate(0, 0) leaves the origin unchanged; drawHelpScreen applies the scroll
                // shift itself after the black fill.
                g.translate(0, 0);
                fillScreen(g, 0);
                
                drawHelpScreen(g);

                g.setFont(smallFont);
                SpriteRenderer.addTextSlotOutlined((byte) 4, "确定", TileMap.scrollX + 2, TileMap.scrollY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 201);

                SpriteRenderer.addTextSlotOutlined((byte) 4, "返回", TileMap.scrollX + 200, TileMap.scrollY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 201);

                
                break;
            case stateAbout:
                fillScreen(g, 0);

                drawAboutScreen(g);

                g.setFont(smallFont);
                SpriteRenderer.addTextSlotOutlined((byte) 4, "确定", TileMap.scrollX + 2, TileMap.scrollY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 201);

                SpriteRenderer.addTextSlotOutlined((byte) 4, "返回", TileMap.scrollX + 200, TileMap.scrollY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 201);

                
                break;
            case stateInGame:
                // Per frame the world is updated, then rendered, then its hooks checked, then
                // effects drawn; animFrame counts in-game frames.
                world.updateGame();
                world.render(g, true);
                world.checkHooks();
                world.drawEffects(g);

                animFrame++;
                
                // showNotify sets resumeFromPause and switches to stateInGame, so the world is
                // updated and rendered once; currentState is then set straight back, bypassing
                // changeState, so menuIndex and previousState are kept.
                if (resumeFromPause)
                {
                    currentState = statePaused;
                }

                // Label for the left soft key, which keyPressed maps to the game menu in this
                // state.
                SpriteRenderer.addTextSlotOutlined((byte) 4, "菜单", TileMap.scrollX + 2, TileMap.scrollY + screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 201);

                break;
            case stateGameOverMenu:
                fillScreen(g, 0);
                drawGameOverMenu();
                break;
            case statePaused:
                // Drawn directly in white at x 120, y 160; this state queues no slots and clears
                // resumeFromPause.
                g.setColor(0xFFFFFF);
                g.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
                resumeFromPause = false;
                break;
            case stateDialogue:
                world.render(g, true);
                // The text box is anchored to the bottom of the screen (scrollY + screenHeight)
                // and stays hidden for the first 4 frames after the state begins.
                drawScrollingText(g, TileMap.scrollX, TileMap.scrollY + screenHeight, 4);
                animFrame++;
                break;
            case stateGameOver:
                world.render(g, false);
                animFrame++;
                break;
            case stateNewGameLoad:
                animFrame++;
                updateSplash();
                break;
            case stateLoad:
                world.render(g, false);
                // The world is drawn under the fade; drawFadeOut counts transitionStep down and
                // hands over to stateTransitionIn at 0.
                drawFadeOut(g);
                break;
            case stateTransitionOut:
                drawTransition(g);
                break;
            case stateTransitionIn:
                animFrame++;
                // animFrame rises before updateLevelEntry, which waits on animFrame % 15.
                updateLevelEntry(g);
                
                break;
            case stateAboutScreen:
                drawTitleScreen(g);
                break;
            case stateStoryScreen:
                fillScreen(g, 0);
                updateStory();
                break;
            case stateExitScreen:
                fillScreen(g, 0);
                drawExitScreen(g);

                break;
            case stateMenuIntro:
                updateIntro();
                break;
            case stateFinishNew:
                // startNewGame zeroes menuIndex and moves to stateFadeIn on the first frame, so
                // this state lasts one frame.
                menuIndex++;
                startNewGame();
                break;
        }
        // Every slot queued during this frame is drawn here, after any direct drawing through g
        // above.
        flushSprites(g);
    }
    
    /**
     * Runs each frame in stateTransitionIn after the fade. The row world.levelTable[savedPos[3]]
     * holds 11 values per entry, entry savedPos[2]; field 10 chooses between a walk-in and a timed
     * hand-over. With field 10 zero, world.player.update runs until posX passes a threshold, then
     * input is unblocked, animation 9 is set, stateInGame begins, and on screen 100 world.subState
     * is set to 1.
     */
    private void updateLevelEntry(Graphics g)
    {
        world.player.update();

        // Example: savedPos[2] 3 reads field 10 at index 43 and field 6 at index 39.
        if (world.levelTable[world.savedPos[3]][world.savedPos[2] * 11 + 10] == 0)
        {
            // world.player.active was set in drawTransition from field 8 of the level being left.
            if (!world.player.active)
            {
                // changeAnimation is requested only while the type differs. An inactive player
                // hands over once posX exceeds 25.
                if (world.player.type != 14)
                {
                    world.player.changeAnimation((byte) 14);
                }

                if (world.player.posX > 25)
                {
                    changeState(stateInGame);
                    Player.blockInput = false;
                    world.player.changeAnimation((byte) 9);

                    switch (world.screen)
                    {
                        case 100:
                            world.subState = 1;

                            break;
                    }

                }
            }
            else
            {
                if (world.player.type != 38)
                {
                    world.player.changeAnimation((byte) 38);
                }

                // An active player hands over once posX falls below field 6 minus 60: with field 6
                // at 480, at posX 419 or less.
                if (world.player.posX < (world.levelTable[world.savedPos[3]][world.savedPos[2] * 11 + 6]
                        - 60))
                {
                    changeState(stateInGame);
                    Player.blockInput = false;
                    world.player.changeAnimation((byte) 9);

                    switch (world.screen)
                    {
                        case 100:
                            world.subState = 1;

                            break;
                    }

                }
            }

        }
        else
        {
            // With field 10 nonzero there is no walk: the state ends on the next frame where
            // animFrame is a multiple of 15, between 1 and 15 frames after entry depending on
            // animFrame. Screens 200, 201, 208 and 209 keep the player's animation unless its type
            // is 37, 34 or 35, which become 36; other screens set 9.
            if (world.screen != 200 &&
                    world.screen != 201 &&
                    world.screen != 208 &&
                    world.screen != 209)
            {
                world.player.changeAnimation((byte) 9);
                if (animFrame % 15 == 0)
                {
                    Player.blockInput = false;
                    changeState(stateInGame);
                }
            }
            else
            {
                if (world.player.type == 37 ||
                        world.player.type == 34 ||
                        world.player.type == 35)
                {
                    world.player.changeAnimation((byte) 36);                    
                }

                if (animFrame % 15 == 0)
                {
                    Player.blockInput = false;
                    changeState(stateInGame);
                }
            }
        }

        // The world is rendered after the hand-over checks on each frame.
        world.render(g, true);

    }
    
    /**
     * Cursor image 23 is bottom-anchored at y 87 + 20*menuIndex beside the three lines at y 70, 90
     * and 110: for menuIndex 1 it ends at y 107, level with the second line. The scroll is set to
     * 0, 0 on each frame and every position here is absolute.
     */
    private void drawGameOverMenu()
    {
        world.stage.setScroll(0, 0);
        SpriteRenderer.addClippedImageSlot(23, 25, 87 + 20*menuIndex, 0, 0, 15, 15, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 1);
        SpriteRenderer.addTextSlotOutlined((byte) 4, "继续游戏", 120, 70, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFFFF, 1);
        SpriteRenderer.addTextSlotOutlined((byte) 4, "回主菜单", 120, 90, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFFFF, 1);
        SpriteRenderer.addTextSlotOutlined((byte) 4, "退出游戏", 120, 110, Graphics.TOP | Graphics.HCENTER, 0xFF0000, 0xFFFFFF, 1);
    }
    
    /**
     * Level loading screen; world.loadStep sets the green bar width. Once world.advanceScreen
     * reports true, the camera is clamped onto the player and the fade-out state begins.
     */
    private void drawLevelIntro(Graphics g)
    {
        fillScreen(g, 0);
        g.translate(-TileMap.scrollX, -TileMap.scrollY);
        // The frame of image 28 switches between its two 16 px rows on alternate frames; the right
        // half repeats the left clip 57 px further right with transform byte 1.
        if (animFrame % 2 == 0)
        {
            SpriteRenderer.addClippedImageSlot(28, TileMap.scrollX + 63, TileMap.scrollY + 180, 0, 0, 57, 16, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
            SpriteRenderer.addClippedImageSlot(28, TileMap.scrollX + 63 + 57, TileMap.scrollY + 180, 0, 0, 57, 16, Graphics.TOP | Graphics.LEFT, (byte) 1, 2);
        }
        else
        {
            SpriteRenderer.addClippedImageSlot(28, TileMap.scrollX + 63, TileMap.scrollY + 180, 0, 16, 57, 16, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
            SpriteRenderer.addClippedImageSlot(28, TileMap.scrollX + 63 + 57, TileMap.scrollY + 180, 0, 16, 57, 16, Graphics.TOP | Graphics.LEFT, (byte) 1, 2);
        }

        // The bar starts at x 69, 4 px below the frame's top, 7 px high and as wide as
        // world.loadStep; it uses layer 1 so the layer-2 frame is drawn over it.
        SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX + 69, TileMap.scrollY + 180 + 4, world.loadStep, 7, true, Graphics.TOP | Graphics.LEFT, 0x82C832, 1);
        SpriteRenderer.addImageSlot(57, TileMap.scrollX + 103, TileMap.scrollY + 155, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);
        // Zero to three dots of image 58, 6 px apart, cycling with animFrame % 4.
        for (int i = 0; i < animFrame % 4; i++)
        {
            SpriteRenderer.addImageSlot(58, TileMap.scrollX + 144 + i*6, TileMap.scrollY + 155 + 9, Graphics.TOP | Graphics.LEFT, (byte) 0, 2);

        }
        // advanceScreen is called once per frame until it returns true; only then is the camera
        // placed and loadStep zeroed for the next load. stateLoad follows, where drawFadeOut
        // counts transitionStep down from 18, as drawTransition leaves it, or from 17, as the main
        // menu sets it.
        if (world.advanceScreen())
        {
            TileMap.scrollX = world.stage.clampScrollX(world.player.posX);
            TileMap.scrollY = world.stage.clampScrollY(world.player.posY);
            world.loadStep = 0;
            changeState(stateLoad);
        }
    }
    
    public void drawFactionIcon(int x, int y, int target)
    {
        // Index 2 of the current text entry picks the icon: one value selects the clip at x 0 of
        // image 36, another the clip at x 21, and any other value draws none. Layer 5001 puts the
        // icon with the text, above the layer-5000 box.
        if (gameTexts[currentTextId][2].equals("安"))
        {
            SpriteRenderer.addClippedImageSlot(36, x + 34, y - 37 - 6, 0, 0, 20, 19, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5001);

        }
        else
        {
            if (gameTexts[currentTextId][2].equals("格"))
            {
                SpriteRenderer.addClippedImageSlot(36, x + 34, y - 37 - 6, 21, 0, 20, 19, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5001);
            }
        }
    }
    
    /**
     * Draws the box for the current gameTexts entry, two lines of charsPerPage characters at a
     * time. menuIndex, zeroed when the state begins, counts frames and holds the reveal at 0 for
     * the first trigger frames. textReveal then grows one character per frame up to 12: the first
     * line shows up to 6 characters of page pageIndex, and once 6 are shown the second line shows
     * the first textReveal - 6 characters of the next page.
     */
    private void drawScrollingText(Graphics g, int x, int y, int trigger)
    {
        int delay = trigger;
        if (!textFinished)
        {
            if (menuIndex < delay)
            {
                textReveal = 0;
            }
            else
            {
                // Example: 20-character text, pageIndex 0, textReveal 9: line one is characters 0
                // to 5 and line two characters 6 to 8, via substring(6, min(20, 6 + 3)). The cap
                // at 12 keeps the byte well inside its range.
                textReveal = (byte) Math.min(++textReveal, charsPerPage * 2);
                int maxLength = gameTexts[currentTextId][0].length();

                drawFactionIcon(x, y, lastMenuChoice);
                SpriteRenderer.addClippedImageSlot(36, x + 32, y - 5, 0, 20, 176, 62, Graphics.BOTTOM | Graphics.LEFT, (byte) 0, 5000);
                g.setFont(smallFont);
                SpriteRenderer.addTextSlot((byte) 4, gameTexts[currentTextId][0].substring(Math.min(pageIndex * charsPerPage, maxLength), Math.min(maxLength, pageIndex * charsPerPage + Math.min(textReveal, charsPerPage))), x + 52, y - 46, 20, textColor, 5001);

                if (textReveal >= 6)
                {
                    // The second line is drawn only if a later page exists: (length + 5) / 6
                    // pages, so a 20-character text has 4 pages and pageIndex 2 still shows page
                    // 3, characters 18 and 19.
                    if (pageIndex < (gameTexts[currentTextId][0].toCharArray().length + charsPerPage - 1) / charsPerPage - 1)
                        SpriteRenderer.addTextSlot((byte) 4, gameTexts[currentTextId][0].substring(Math.min((pageIndex + 1) * charsPerPage, maxLength), Math.min(maxLength, (pageIndex + 1) * charsPerPage + Math.min(textReveal - charsPerPage, charsPerPage))), x + 52, y - 26, 20, textColor, 5001);

                }
            }
        }
        else
        {
            // The key handler zeroed menuIndex when the last page was dismissed, so the world
            // sub-state advances only after trigger frames. The next text opens on the next
            // frame; textReveal restarts now, so a press before then only reveals, and does not
            // turn a page or end the next text unseen.
            if (menuIndex >= delay)
            {
                textFinished = false;
                pageIndex = 0;
                textReveal = 0;
                world.subState++;

            }
        }
        // Past 10 the counter drops back to 5, so after the first frames it cycles 5 to 11: it
        // cannot overflow and stays above the threshold here (trigger 4) and the one in keyPressed
        // (more than 4).
        menuIndex = menuIndex > 10 ? 5 : menuIndex + 1;

    }
    
    /**
     * Plays the closing transition as transitionStep rises by one per frame, then picks the next
     * state at step 17. Steps 0 to 3 close black bands from top and bottom, each step*40 px high
     * with a red edge line; steps 4 to 9 show a red-to-white line across the vertical centre;
     * steps 10 to 16 show a 2 by 2 centre dot fading from white to dark grey. At step 16, if the
     * player is alive, the next level is chosen and the game saved.
     */
    private void drawTransition(Graphics g)
    {
        g.translate(-TileMap.scrollX, -TileMap.scrollY);
        
        int[] colorTransFade = new int[]{
            0xFF0000,
            0xFF3333,
            0xFF6666,
            0xFF9999,
            0xFFAAAA,
            0xFFCCCC,
            0xFFFFFF,
        };

        int[] colorTransFadeGrey = new int[]{
            0XFFFFFF,
            0xCCCCCC,
            0xAAAAAA,
            0X888888,
            0X666666,
            0X444444,
            0X222222,
            0X000000,
        };

        if (transitionStep < 4)
        {
            // screenHeight / 8 is 40, so at step 3 each band is 120 px high and 80 px stay open in
            // the middle. The top band is anchored at its bottom edge, so it covers y 0 to
            // step*40.
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + transitionStep * screenHeight / 8, screenWidth, 1, true, Graphics.TOP | Graphics.LEFT, 0xFF0000, 201);
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + transitionStep * screenHeight / 8, screenWidth, transitionStep * screenHeight / 8, true, Graphics.BOTTOM | Graphics.LEFT, 0, 200);

            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + screenHeight - transitionStep * screenHeight / 8, screenWidth, 1, true, Graphics.TOP | Graphics.LEFT, 0xFF0000, 201);
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + screenHeight - transitionStep * screenHeight / 8, screenWidth, transitionStep * screenHeight / 8, true, Graphics.TOP | Graphics.LEFT, 0, 200);
        }

        //240x160
        if (transitionStep >= 4 && transitionStep < 10)
        {
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY, screenWidth, screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 200);            
            // The line is centred and shrinks by 40 px a step: x offset (step - 4) * 20 and width
            // 240 - (step - 4) * 40, so step 9 gives x 100, width 40 and colour index 5.
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX + (transitionStep -4)*screenWidth/6 / 2, TileMap.scrollY + 160, screenWidth - (transitionStep -4)*40, 1, true, Graphics.TOP | Graphics.LEFT, colorTransFade[transitionStep - 4], 201);
        }

        if (transitionStep >= 10 && transitionStep < 17)
        {
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY, screenWidth, screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 200);
            // Index step - 10 runs 0 to 6, so the black last entry of the grey table is not
            // reached.
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX + 120 - 1, TileMap.scrollY + 160 -1, 2, 2, true, Graphics.TOP | Graphics.LEFT, colorTransFadeGrey[transitionStep - 10], 201);
        }

        if ((world.player.hp > 0)
                && (transitionStep == 16))
        {
            // Each level row holds 11 values per entry: with savedPos[2] 2, field 8 is index 30
            // and field 5 index 27. Field 8 decides whether the player is active, which
            // updateLevelEntry reads to choose its walk-in threshold, and field 5 becomes the new
            // level number.
            if (world.levelTable[world.level][world.savedPos[2] * 11 + 8] == 0)
                world.player.active = false;
            else
                world.player.active = true;

            // world.level changes before saveGame runs.
            world.level = (byte) (world.levelTable[world.level][world.savedPos[2] * 11 + 5]);

            // A failed save is ignored, so the transition still finishes on the next step. The
            // closing pages 112 and 212 have no map to continue on, so the save before them stays.
            try
            {
                if (world.screen != 112 && world.screen != 212)
                    world.saveGame();
            }
            catch (Exception e)
            {
            }

        }

        if (transitionStep == 17)
        {
            // Screen 112 leads to stateFinishNew, which starts a new game on screen 200, level 12;
            // screen 212 leads to the story screen; otherwise a dead player gets the game-over
            // menu and a living one the loading screen.
            if (world.screen == 112)
            {
                menuIndex = 0;

                changeState(stateFinishNew);
            }
            else
            if (world.screen == 212)
            {
                world.stage.setScroll(0, 0);
                changeState(stateStoryScreen);
            }
            else
            {
                if (world.player.hp <= 0)
                {
                    changeState(stateGameOverMenu);
                    
                }
                else
                {
                    loadImages();
                    changeState(stateFadeIn);
                }
            }
        }

        // The step still rises after the state change, so it leaves here at 18, where drawFadeOut
        // begins.
        transitionStep++;
    }

    /**
     * Clears slot 33 and slots 59 to 68, the ten that updateIntro requests; each
     * changeState(stateFadeIn) in this class follows a call to it.
     */
    public void loadImages()
    {
        SpriteRenderer.clearImageSlot(33);
        
        SpriteRenderer.clearImageSlot(59);
        SpriteRenderer.clearImageSlot(60);
        SpriteRenderer.clearImageSlot(61);
        
        SpriteRenderer.clearImageSlot(62);
        SpriteRenderer.clearImageSlot(63);
        SpriteRenderer.clearImageSlot(64);
        
        SpriteRenderer.clearImageSlot(65);
        SpriteRenderer.clearImageSlot(66);
        SpriteRenderer.clearImageSlot(67);
        
        SpriteRenderer.clearImageSlot(68);

    }
    
    /**
     * Sets the same values as the soft-left key in stateFinishNew: screen 200, level 12, player
     * not placed. changeState zeroes menuIndex again.
     */
    private void startNewGame()
    {
        menuIndex = 0;
        world.screen = 200;
        world.level = 12;
        world.player.placed = false;
        loadImages();
        changeState(stateFadeIn);
    }
    
    /**
     * Mirrors drawTransition in reverse as transitionStep falls by one per frame: from step 4 up
     * the screen stays black, with the centre dot for 10 to 16 and the centre line for 4 to 9;
     * steps 3 to 1 open the bands; at 0 stateTransitionIn begins and the step ends at -1. Steps 18
     * and 17 show only black.
     */
    private void drawFadeOut(Graphics g)
    {
        if (transitionStep >= 4)
            SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY, screenWidth, screenHeight, true, Graphics.TOP | Graphics.LEFT, 0, 200);            
        if (transitionStep > 0)
        {
            int[] colorTransFade = new int[]{
                0xFF0000,
                0xFF3333,
                0xFF6666,
                0xFF9999,
                0xFFAAAA,
                0xFFCCCC,
                0xFFFFFF,
            };

            int[] colorTransFadeGrey = new int[]{
                0XFFFFFF,
                0xCCCCCC,
                0xAAAAAA,
                0X888888,
                0X666666,
                0X444444,
                0X222222,
                0X000000,
            };

            if (transitionStep > 0
                    && transitionStep < 4)
            {
                SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + transitionStep * screenHeight / 8, screenWidth, 1, true, Graphics.TOP | Graphics.LEFT, 0xFF0000, 201);
                SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + transitionStep * screenHeight / 8, screenWidth, transitionStep * screenHeight / 8, true, Graphics.BOTTOM | Graphics.LEFT, 0, 200);

                SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + screenHeight - transitionStep * screenHeight / 8, screenWidth, 1, true, Graphics.TOP | Graphics.LEFT, 0xFF0000, 201);
                SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY + screenHeight - transitionStep * screenHeight / 8, screenWidth, transitionStep * screenHeight / 8, true, Graphics.TOP | Graphics.LEFT, 0, 200);

            }

            if (transitionStep >= 4 && transitionStep < 10)
            {
                SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX + (transitionStep -4)*screenWidth/6 / 2, TileMap.scrollY + 160, screenWidth - (transitionStep -4)*40, 1, true, Graphics.TOP | Graphics.LEFT, colorTransFade[transitionStep - 4], 201);
            }

            if (transitionStep >= 10 && transitionStep < 17)
            {
                SpriteRenderer.addFillableRectSlot((byte) 1, TileMap.scrollX + 120 - 1, TileMap.scrollY + 160 -1, 2, 2, true, Graphics.TOP | Graphics.LEFT, colorTransFadeGrey[transitionStep - 10], 201);
            }
        }
        if (transitionStep == 0)
        {
            changeState(stateTransitionIn);
        }

        transitionStep--;
    }
    
    private void drawAboutScreen(Graphics g)
    {
        SpriteRenderer.addTextSlotOutlined((byte) 4, "关      于", screenWidth / 2, 4, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x5460FF, 1);

        g.setFont(smallFont);
        // Lines are centred 25 px apart from y 25, below the title at y 4, all at fixed screen
        // positions.
        for (int i = 0; i < aboutLines.length; ++i)
        {
            SpriteRenderer.addTextSlotOutlined((byte) 4, aboutLines[i], screenWidth / 2, 25 + i * 25, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x5460FF, 1);
        }
    }
    
    /**
     * Six items a page, with menuIndex as the page: the 33 help lines give helpPageCount (33 - 1)
     * / 6 + 1 = 6, and page 5 shows items 30 to 32. The correction below brings any value from
     * -helpPageCount up into range: -1 becomes 5, 6 becomes 0 and 13 becomes 1.
     */
    private void drawHelpScreen(Graphics g)
    {
        // pagination: the page index wraps with modulo arithmetic
        
        g.translate(-TileMap.scrollX, -TileMap.scrollY);        
        int itemPerPage = 6;
        
        helpPageCount = (helpTexts.length - 1) / itemPerPage + 1;
        if (menuIndex >= helpPageCount || menuIndex < 0)
        {
            menuIndex = (menuIndex + helpPageCount) % helpPageCount;
        }
        int itemIndex = menuIndex * itemPerPage;
        g.setFont(smallFont);
        SpriteRenderer.addTextSlotOutlined((byte) 4, "游戏帮助", 121 + TileMap.scrollX, 30 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x5460FF, 111);
        for (int j = 0; j < itemPerPage; j++)
        {
            if ((itemIndex + j) < helpTexts.length)
            {
                SpriteRenderer.addTextSlotOutlined((byte) 4, helpTexts[itemIndex + j], TileMap.scrollX + 120, 55 + j * 20 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x5460FF, 111);
            }
        }

                
        // The arrows meet at x 120, "<<" right-aligned at 119 and ">>" left-aligned at 121, each
        // shown only when a page exists on that side.
        if (menuIndex != 0)
        {
            SpriteRenderer.addTextSlotOutlined((byte) 4, "<<", 119 + TileMap.scrollX, 174 + TileMap.scrollY, Graphics.TOP | Graphics.RIGHT, 0xFFFFFF, 0x5460FF, 111);
        }

        if (menuIndex != (helpPageCount - 1))
        {
            SpriteRenderer.addTextSlotOutlined((byte) 4, ">>", 121 + TileMap.scrollX, 174 + TileMap.scrollY, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 0x5460FF, 111);
        }
    }
    
    /**
     * Index 1 of valueItems is shown while soundOff is set, and sound is stopped on every frame it
     * stays set.
     */
    private void drawSettingsScreen(Graphics g)
    {
        // A black full-screen rectangle on layer 5 sits below the text on layer 10.
        SpriteRenderer.addRectSlot((byte) 1, TileMap.scrollX, TileMap.scrollY, screenWidth, screenHeight, Graphics.TOP | Graphics.LEFT, 0, 5);
        SpriteRenderer.addTextSlotOutlined((byte) 4, "游戏设置", 121 + TileMap.scrollX, 30 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x5460FF, 10);
        String[] listItems =
        {
            "声音"
        };

        String[] valueItems =
        {
            "开",
            "关"
        };

        for (int i = 0; i < listItems.length; i++)
        {
            SpriteRenderer.addTextSlotOutlined((byte) 4, listItems[i], 70 + TileMap.scrollX, 90 + i * 30 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x5460FF, 10);
            SpriteRenderer.addTextSlotOutlined((byte) 4, valueItems[soundOff ? 1 : 0], 110 + TileMap.scrollX, 90 + i * 30 + TileMap.scrollY, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF, 0x5460FF, 10);
            if (soundOff)
            {
                SoundPlayer.stopAll();
                soundPlayer = null;
            }
        }
    }

    /**
     * Handles one press per state; the changeState calls here also zero menuIndex, so each new
     * screen's cursor starts at its first entry. keyHeld stays true until keyReleased.
     */
    public void keyPressed(int keyCode)
    {
        keyHeld = true;
        switch (currentState)
        {
            // Any key skips a splash: its image slot is cleared and the next splash begins, or the
            // intro after the third.
            case stateSplashA:
                SpriteRenderer.clearImageSlot(35);
                changeState(stateSplashB);
                break;
            case stateSplashB:
                SpriteRenderer.clearImageSlot(74);
                changeState(stateSplashC);
                break;
            case stateSplashC:
                SpriteRenderer.clearImageSlot(5);
                changeState(stateMenuIntro);
                break;
            case stateStartup:
                // A press sets exitRequested only once menuIndex has reached 40.
                if (menuIndex >= 40)
                {
                    exitRequested = true;
                    menuIndex = 0;
                }
                break;
            case stateMainMenu:
                // These run on any key in the main menu, before the cursor is checked, so entry 0
                // starts on screen 100, level 0, and transitionStep 17 gives drawFadeOut its full
                // sequence after loading.
                world.screen = 100;
                world.level = 0;
                world.player.placed = false;
                transitionStep = 17;

                if (slideProgress >= 13)
                {
                    switch (keyCode)
                    {
                        // The cursor wraps over the six entries 0 to 5 that drawMainMenu draws:
                        // down from 5 goes to 0, up from 0 goes to 5.
                        case keyDown:
                            if (menuIndex < 5)
                                ++menuIndex;
                            else
                                menuIndex = 0;
                            break;
                        case keyUp:
                            if (menuIndex > 0)
                                --menuIndex;
                            else
                                menuIndex = 5;
                            break;
                        case keyFire:
                        case keySoftLeft:
                            switch (menuIndex)
                            {
                                // Entry 0 closes the menu panel: slideProgress is reset and the
                                // menu image slots 60, 69 and 70 to 73 are cleared before the
                                // loading screen.
                                case 0:
                                    slideProgress = 0;
                                    SpriteRenderer.clearImageSlot(60);

                                    SpriteRenderer.clearImageSlot(69);

                                    SpriteRenderer.clearImageSlot(72);

                                    SpriteRenderer.clearImageSlot(70);

                                    SpriteRenderer.clearImageSlot(71);

                                    SpriteRenderer.clearImageSlot(73);

                                    loadImages();

                                    changeState(stateFadeIn);



                                    break;
                                case 1:
                                    slideProgress = 0;
                                    SpriteRenderer.clearImageSlot(60);

                                    SpriteRenderer.clearImageSlot(69);

                                    SpriteRenderer.clearImageSlot(72);

                                    SpriteRenderer.clearImageSlot(70);

                                    SpriteRenderer.clearImageSlot(71);

                                    SpriteRenderer.clearImageSlot(73);

                                    // Entry 1 does the same with world.loadGame, then copies the
                                    // player's defaultState into savedState.
                                    world.loadGame();
                                    world.player.savedState = world.player.defaultState;
                                    loadImages();
                                    changeState(stateFadeIn);
                                    break;
                                case 2:
                                    changeState(stateHelp);

                                    // changeState has already zeroed menuIndex, which help then
                                    // uses as its page; help, options and about return here
                                    // through previousState.
                                    menuIndex = 0;
                                    break;
                                case 3:
                                    changeState(stateOptionsConfirm);
                                    menuIndex = 0;
                                    break;
                                case 4:
                                    changeState(stateAbout);
                                    menuIndex = 0;
                                    break;
                                case 5:
                                    // menuIndex stays 0 from changeState and counts the exit
                                    // screen's frames.
                                    changeState(stateExitScreen);

                                    break;

                            }
                            break;
                    }
                }
                break;
            case stateGameMenu:
                if (slideProgress >= 13)
                {
                    switch (keyCode)
                    {
                        case keyDown:
                            // Wraps over 0 to 4, the five rows in menuEntryRects, which keeps
                            // menuHighlightRects[menuIndex] in bounds.
                            if (menuIndex < 4)
                                ++menuIndex;
                            else
                                menuIndex = 0;
                            break;
                        case keyUp:
                            if (menuIndex > 0)
                                --menuIndex;
                            else
                                menuIndex = 4;
                            break;
                        case keyFire:
                        case keySoftLeft:
                            switch (menuIndex)
                            {
                                // Entry 0 returns to the game and closes the panel as the main
                                // menu's entry 0 does; entries 1 to 3 open help, options and
                                // about, which come back here through previousState.
                                case 0:
                                    slideProgress = 0;
                                    SpriteRenderer.clearImageSlot(60);

                                    SpriteRenderer.clearImageSlot(69);

                                    SpriteRenderer.clearImageSlot(72);

                                    SpriteRenderer.clearImageSlot(70);

                                    SpriteRenderer.clearImageSlot(71);

                                    SpriteRenderer.clearImageSlot(73);

                                    changeState(stateInGame);

                                    break;
                                case 1:
                                    changeState(stateHelp);
                                    menuIndex = 0;
                                    break;
                                case 2:
                                    changeState(stateOptionsConfirm);
                                    menuIndex = 0;
                                    break;
                                case 3:
                                    changeState(stateAbout);
                                    menuIndex = 0;
                                    break;
                                case 4:
                                    // Entry 4 goes to the main menu and sets the scroll to 0, 0;
                                    // slideProgress is not reset, so the main menu opens as far as
                                    // this panel had.
                                    changeState(stateMainMenu);
                                    world.stage.setScroll(0, 0);
                                    break;

                            }
                            break;
                    }
                }
                break;
            case stateNewGameLoad:
                switch (keyCode)
                {
                    // Soft-left skips the rest of this screen: stateAboutScreen goes through
                    // stateStartup to the main menu in two frames.
                    case keySoftLeft:
                        changeState(stateAboutScreen);
                        break;
                }
                break;
            case stateFinishNew:
                switch (keyCode)
                {
                    case keySoftLeft:
                        world.screen = 200;
                        world.level = 12;
                        world.player.placed = false;
                        loadImages();
                        changeState(stateFadeIn);
                        break;
                }
                break;
            case stateInGame:

                // The key reaches the world first, so a soft key is also passed to onPlayerKey
                // before it pauses or opens the menu.
                world.onPlayerKey(keyCode);
                switch (keyCode)
                {
                    case keySoftRight:
                        // running false makes the next paint stop all sound and drop the player.
                        running = false;
                        changeState(statePaused);
                        break;
                    case keySoftLeft:
                        changeState(stateGameMenu);
                        break;
                }
                break;

            case stateGameOverMenu:

                switch (keyCode)
                {
                    case keyUp:
                        // This cursor wraps over the three entries drawGameOverMenu draws, 0 to 2.
                        menuIndex = menuIndex - 1 <= -1 ? 2 : menuIndex - 1;
                        break;

                    case keyDown:
                        menuIndex = menuIndex + 1 >= 3 ? 0 : menuIndex + 1;
                        break;
                    
                    case keySoftLeft:
                    case keyFire:
                        switch (menuIndex)
                        {
                            // Entry 0 reloads the save and enters the loading screen as the main
                            // menu's entry 1 does; entry 1 refills hp and sets animation 9 before
                            // the main menu.
                            case 0:

                                world.loadGame();
                                world.player.savedState = world.player.defaultState;
                                loadImages();
                                changeState(stateFadeIn);
                                break;
                            case 1:
                                world.player.changeAnimation((byte) 9);
                                world.player.hp = world.player.maxHp;
                                changeState(stateMainMenu);
                                break;

                            case 2:
                                changeState(stateExitScreen);
                                break;
                        }

                        break;
                }


                break;

            case statePaused:
                switch (keyCode)
                {
                    case keySoftRight:
                        // running true lets paint resume the music, with a new SoundPlayer if the
                        // pause dropped the old one.
                        running = true;
                        if (soundPlayer == null)
                            soundPlayer = new SoundPlayer();
                        changeState(stateInGame);
                        break;
                }
                break;
            case stateAbout:
                    switch (keyCode)
                    {
                        case keySoftRight:
                        case keySoftLeft:
                        case keyFire:
                        case keyBack:
                            // previousState is the screen that opened about, so these keys go one
                            // screen back.
                            changeState(previousState);
                            break;
                    }
                break;
            case stateOptionsConfirm:
                switch (keyCode)
                {

                    case keySoftRight:
                    case keySoftLeft:
                    case keyFire:
                        // Confirm returns only to the main or game menu; with any other previous
                        // state the press does nothing.
                        if (previousState == stateMainMenu)
                            changeState(stateMainMenu);
                        else
                            if (previousState == stateGameMenu)
                            changeState(stateGameMenu);
                        break;
                    // Right turns sound on and recreates the player if needed; left turns it off.
                    // soundSetting ends as 0 for on and 1 for off.
                    case keyRight:
                        soundOff = false;
                        if (soundPlayer == null)
                            soundPlayer = new SoundPlayer();
                        if (soundSetting == 1)
                            soundSetting--;
                        else
                            soundSetting = 0;
                        break;
                    case keyLeft:
                        soundOff = true;
                        if (soundSetting == 0)
                            soundSetting++;
                        else
                            soundSetting = 1;
                        break;

                }
                break;

            case stateHelp:
                switch (keyCode)
                {
                    case keySoftRight:
                    case keySoftLeft:
                    case keyFire:
                    case keyBack:
                        // Leaving resets the page so help reopens at page 0.
                        menuIndex = 0;
                        changeState(previousState);
                        break;
                    case keyLeft:
                        if (menuIndex > 0)
                            --menuIndex;
                        break;
                    case keyRight:
                        // helpPageCount is computed only in drawHelpScreen, so before the first
                        // help frame it is 0 and right does nothing; left and right stop at the
                        // ends.
                        if (menuIndex < helpPageCount - 1)
                            ++menuIndex;
                        break;
                }
                break;

            case stateDialogue:
                switch (keyCode)
                {
                    case keyNum5:
                    case keyFire:
                        // Presses count only once menuIndex exceeds 4, a few frames after the text
                        // opens. Each press either completes the two shown lines (textReveal 12)
                        // or, when they are complete, moves on two pages. With 20 characters, 4
                        // pages: pageIndex 0 is below 4 - 2, so it advances to 2; at 2 the next
                        // press on full lines sets textFinished and zeroes menuIndex for
                        // drawScrollingText.
                        if ((!textFinished) && (menuIndex > 4))
                        {
                            if (pageIndex < (gameTexts[currentTextId][0].toCharArray().length + charsPerPage - 1) / charsPerPage - 2)
                            {
                                if (textReveal < 12)
                                {
                                    textReveal = 12;
                                }
                                else
                                {
                                    pageIndex += 2;
                                    textReveal = 0;
                                }
                            }
                            else
                            {
                                if (textReveal < 12)
                                {
                                    textReveal = 12;
                                }
                                else
                                {
                                    textFinished = true;
                                    menuIndex = 0;
                                }
                            }
                        }
                        break;
                }
                break;

        }
    }
    
    /**
     * Clears keyHeld; only in stateInGame is the release passed to the world.
     */
    public void keyReleased(int keyCode)
    {
        keyHeld = false;

        if (currentState == stateInGame)
            world.onPlayerKeyReleased();

    }
    
    /**
     * Three rounded rectangles on layers 100 to 102: a white 1 px outline, a grey one inset by 1
     * px, and a filled dark body inset by 2 px.
     */
    public void drawFrame(Graphics g, int x, int y, int w, int h)
    {
        SpriteRenderer.addFillableRoundRectSlot((byte) 0, x, y, w, h, 3, 3, false, Graphics.TOP | Graphics.LEFT, 0xFFFFFF, 100);                
        SpriteRenderer.addFillableRoundRectSlot((byte) 0, x + 1, y + 1, w - 2, h - 2, 3, 3, false, Graphics.TOP | Graphics.LEFT, 0x8A8A8A, 101);                
        SpriteRenderer.addFillableRoundRectSlot((byte) 0, x + 2, y + 2, w - 3, h - 3, 3, 3, true, Graphics.TOP | Graphics.LEFT, 0x124F70, 102);                
    }

    /**
     * Draws the queued slots in layer order and then empties the queue, so the next paint starts
     * with no slots; slotOrder holds slot indexes, and layer is read through them.
     */
    private void flushSprites(Graphics g)
    {
        sortSprites();

        for (int i = 0; i < SpriteRenderer.slotOrderCount; i++)
            SpriteRenderer.drawSlot(g, SpriteRenderer.slotOrder[i]);

        SpriteRenderer.slotOrderCount = 0;
    }

    /**
     * Because the comparison is strict, slots on the same layer keep their queue order, so the
     * later of two equal-layer slots draws on top. Example: queued layers 2, 3, 1 become 1, 2, 3
     * as the third moves two places left. The do-while shifts once before testing because the if
     * has already found slot pos below pos - 1.
     */
    private void sortSprites()
    {
        int first = 0;

        // insertion sort of the queued slots by layer
        for (int pos = 1; pos < SpriteRenderer.slotOrderCount; ++pos)
        {
            if (SpriteRenderer.layer[SpriteRenderer.slotOrder[pos]] < SpriteRenderer.layer[SpriteRenderer.slotOrder[pos - 1]])
            {
                int key = SpriteRenderer.slotOrder[pos];
                int i = pos - 1;

                do
                {
                    SpriteRenderer.slotOrder[i + 1] = SpriteRenderer.slotOrder[i];
                }
                while ((--i >= first) && (SpriteRenderer.layer[key] < SpriteRenderer.layer[SpriteRenderer.slotOrder[i]]));

                SpriteRenderer.slotOrder[i + 1] = key;
            }
        }
    }
    
    /**
     * Recreates the sound player if it was dropped. If the game was paused, it switches to
     * stateInGame with running false and resumeFromPause set, then repaints: that paint updates
     * and renders the world once, stops all sound because running is false, and returns to
     * statePaused.
     */
    public void showNotify()
    {
        if (soundPlayer == null)
            soundPlayer = new SoundPlayer();

        if (currentState == statePaused)
        {
            changeState(stateInGame);
            running = false;
            resumeFromPause = true;
            repaint();
        }
    }
    
    /**
     * Pauses the track paint would play for the current screen, under the same conditions, and
     * moves stateInGame to statePaused.
     */
    public void hideNotify()
    {
        
        if (!soundOff && running)
        {
            if (currentState != stateSplashA
                    && currentState != stateSplashC
                    && currentState != stateFadeIn
                    && currentState != stateSplashB
                    && currentState != stateMenuIntro)
            {
                if (world.screen < 200)
                {
                    if (world.screen != 109)
                    {
                        soundPlayer.pause(0);
                    }
                }
                else
                {
                    soundPlayer.pause(1);
                }
            }
        }

        if (currentState ==  stateInGame)
        {
            changeState(statePaused);
        }
    }

    
    public static byte gameMode = 0;
    protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL),
            baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
            largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * The 240 by 320 size that the fixed offsets here assume, such as the centre point 120, 160.
     */
    public static final int screenWidth = 240,
            screenHeight = 320;
    /**
     * Negative device key codes for the arrows, fire, soft keys and back; keyPressed compares
     * keyCode with them directly.
     */
    public static final int
            keyUp = -1,
            keyDown = -2,
            keyLeft = -3,
            keyRight = -4,
            keySoftLeft = -6,
            keySoftRight = -7,
            keyFire = -5,
            keyBack = -11;
    /**
     * The number keys are their character codes, '0' being 48, the value MIDP uses for KEY_NUM0.
     */
    public static final byte keyNum0 = '0',
            keyNum1 = '1',
            keyNum2 = '2',
            keyNum3 = '3',
            keyNum4 = '4',
            keyNum5 = '5',
            keyNum6 = '6',
            keyNum7 = '7',
            keyNum8 = '8',
            keyNum9 = '9';
    /**
     * The three negative splash states run first, as currentState starts at stateSplashA; paint
     * and keyPressed switch on these values.
     */
    protected static final byte stateSplashA = -3,
            stateSplashB = -2,
            stateSplashC = -1,
            stateStartup = 0,
            stateFadeIn = 1,
            stateMainMenu = 2,
            stateGameMenu = 3,
            stateOptionsConfirm = 4,
            stateHelp = 5,
            stateAbout = 6,
            stateInGame = 7,
            stateGameOverMenu = 8,
            statePaused = 9,
            stateDialogue = 10,
            stateGameOver = 11,
            stateNewGameLoad = 12,
            stateTitle = 13,
            stateLoad = 14,
            stateTransitionOut = 15,
            stateTransitionIn = 16,
            stateAboutScreen = 17,
            stateStoryScreen = 18,
            stateExitScreen = 19,
            stateMenuIntro = 20,
            stateFinishNew = 21;
    /**
     * Each entry holds the dialogue text at index 0 and, at index 2, the value drawFactionIcon
     * matches; currentTextId selects the entry.
     */
    static String[][] gameTexts;
    static byte currentState = stateSplashA,
            previousState = stateSplashC;
    /**
     * menuIndex is the shared cursor and frame counter, zeroed by each changeState.
     */
    static int menuIndex = 0,
            elapsedTicks = 0;
    SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * running is false while paused; soundOff is set from the options screen.
     */
    boolean running = true,
            soundOff;
    static boolean soundEnabled = true;
    /**
     * Frame counter shared by several states: 0 and 1 for the menu arrows, modulo 4 for the
     * loading dots, modulo 15 for the level hand-over.
     */
    public static int animFrame = 0;
    public static boolean exitRequested = false;
    public static boolean cheatEnabled = false;
    GameScreen world;
    static GameCanvas instance;
    /**
     * Built by updateIntro: five rows of x, y, width and height into image 72.
     */
    short[][] menuEntryRects, menuHighlightRects;
    short introTimer;
    /**
     * slideProgress runs 0 to 14 for the menu panel; splashTimer counts frames of stateNewGameLoad
     * up to 26.
     */
    byte slideProgress, splashTimer;
    int textLength, storyPage;

    String storyText = "十年之后，代号CT的超合金机器人闪电般进攻了Z组织的各个基地，"
        + "Z组织因丢失神秘融合剂，十年来机器人的装甲得不到强化这样的情形下，"
        + "CT机器人迅速的将Z组织彻底瓦解，而传说CT的领导者就是当年发明神秘融合剂威尔家族的后人。";
    
    /**
     * textReveal counts the shown characters of the two dialogue lines, up to 12.
     */
    static byte textReveal;
    static int pageIndex = 0;
    static short currentTextId;
    static byte mapId, lastMenuChoice = -1;
    static boolean textFinished = false;
    /**
     * Characters per dialogue line; the page count and reveal cap use it, while keyPressed
     * compares textReveal with 12, twice this value.
     */
    static int charsPerPage = 6;
    static int textColor = 0x7EA9E0;
    /**
     * Starts at 17; drawTransition raises it to 18 and drawFadeOut lowers it to -1.
     */
    byte transitionStep = 17;

    private static final String[] aboutLines =
    {
        "示例软件",
        "工作室",
        "联系人：张三",
        "000-00000000",
        "contact@studio.example"
    };
    /**
     * 33 lines, shown six a page by drawHelpScreen.
     */
    public static final String[] helpTexts =
    {
        "游戏描述",
        "",
        "",
        "方向键左/数字键4",
        "向左移动",
        "方向键右/数字键6",
        "向右移动",
        "方向键上/数字键2",
        "前跳",
        "",
        "方向键下/数字键8",
        "蹲下",
        "",
        "数字键5",
        "开门/查看一下条",
        "信息",
        "",
        "数字键1",
        "打开正钻钻头",
        "",
        "数字键3",
        "打开反钻钻头",
        "",
        "在打开钻头并在跳",
        "起状态下按方向键",
        "上/数字键2向上攻",
        "击",
        "",
        "蹲下状态时按数字键",
        "1/数字键3向下攻击",
        "",
        "左软键:确定",
        "右软键:返回"
    };
    /**
     * Set on each help frame; 0 until the first one.
     */
    private int helpPageCount;
    int soundSetting = 0;
    /**
     * True between a press and its release; the synthetic press from drawLogoScreen also sets it.
     */
    static boolean keyHeld;
    /**
     * Set by showNotify for one in-game frame and cleared when statePaused is next drawn.
     */
    boolean resumeFromPause = false;

    /**
     * instance is set before GameScreen is built, so code run by its constructor that reads
     * GameCanvas.instance finds this canvas.
     */
    public GameCanvas()
    {
        setFullScreenMode(true);
        instance = this;
        world = new GameScreen();
        
    }

    /**
     * Within this class every state change goes through here except the direct return to
     * statePaused in paint. Zeroing menuIndex starts each screen's cursor and frame counts at 0;
     * previousState takes the state being left, even when newState is the same.
     */
    public static void changeState(final byte newState)
    {
        menuIndex = 0;
        
        previousState = currentState;
        currentState = newState;
    }

}
