/*
 * Runs the whole game on one full-screen canvas: init() loads the packed resources (base tables,
 * tiles, palette, a strip of PNG images, the global tile map and the sprite records), run() drives
 * a frame loop of about 140 ms, and paint() both advances and draws whichever state sits on top of
 * a small state stack. The world is a grid of map cells, each 8 by 6 tiles of 24 pixels, grouped
 * into rectangular blocks. setCurrentBlock unpacks one block's tiles and sprites into static
 * arrays shared with CSprite, and changeBlock moves the player between blocks at exit tiles. Key
 * events only set flags, which paint reads once per frame and releaseDelayedButtons clears at the
 * end of it. Progress lives in iFlags and in the per-cell map attributes, which saveGame and
 * loadGame store as five records in the "act2s" record store.
 */
package act1;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Nearly all state is static and shared with CSprite, so a second instance would reload and
 * overwrite the same tables; the instance is still needed for the repaint-driven frame and the
 * non-static helpers.
 */
final public class CGame extends FullCanvas implements Runnable {
    /**
     * Largest horizontal pixel offset of the scope view from the normal camera; scope_offx moves
     * in steps of 4, so it stops exactly on ±96, and reaching that limit turns the scope marks
     * red.
     */
    static final int SCOPE_X = 96;
    /**
     * Vertical counterpart of SCOPE_X; steps of 4 reach ±72 exactly.
     */
    static final int SCOPE_Y = 72;

    /**
     * Background text shown by states 29 and 30 when a new game starts, laid out by drawText.
     */
    static final String iPreString = "      1944\u5e7406\u6708\uff0c\u76df\u519b\u5728\u8bfa\u66fc\u5e95\u767b\u9646\u987a\u5229\u5f00\u8f9f\u4e86\u6b27\u6d32\u7b2c\u4e8c\u6218\u573a\uff0c\u540c\u5e7409\u6708\uff0c\u5782\u6b7b\u6323\u624e\u7684\u5e0c\u7279\u52d2\u4e3a\u4e86\u633d\u56de\u8d25\u5c40\uff0c\u4f7f\u7528\u5728\u4f69\u7eb3\u660e\u5fb7\u57fa\u5730\u7814\u5236\u7684V2\u706b\u7bad\u75af\u72c2\u88ad\u51fb\u82f1\u56fd\uff0c\u7ed9\u76df\u519b\u53ca\u82f1\u56fd\u5e73\u6c11\u9020\u6210\u5de8\u5927\u635f\u5931\u3002\u4f5c\u4e3a\u76df\u519b\u6700\u4f18\u79c0\u7684\u95f4\u8c0d\uff0c\u5361\u9a6c\u65af\u9762\u4e34\u65b0\u7684\u4efb\u52a1\u2026\u2026";
    /**
     * Text shown by states 31 and 32 after the last mission is finished; its '\n' characters force
     * line breaks in drawText.
     */
    static final String iFinString = "            \u6e38\u620f\u80cc\u666f\n\u5bf9\u4e8e\u5927\u591a\u6570\u897f\u65b9\u4eba\u6765\u8bb2\uff0c\u4f69\u7eb3\u660e\u5fb7\u662f\u4e2a\u81ed\u540d\u662d\u8457\u7684\u5730\u65b9\u3002\u82f1\u56fd\u4f26\u6566\u4eba\u5bf9\u201cV\uff0d2\u201d\u706b\u7bad\u8fd9\u4e2a\u540d\u5b57\u66f4\u662f\u6df1\u6076\u75db\u7edd\u3002\u7b2c\u4e8c\u6b21\u4e16\u754c\u5927\u6218\u63a5\u8fd1\u5c3e\u58f0\u65f6\uff0c\u7eb3\u7cb9\u5fb7\u56fd\u9884\u611f\u672b\u65e5\u5373\u5c06\u6765\u4e34\uff0c\u4fbf\u4ece\u6cd5\u56fd\u548c\u8377\u5170\u7684\u5927\u897f\u6d0b\u6cbf\u5cb8\u5411\u4f26\u6566\u53d1\u5c04\u4e86\u5927\u7ea63000\u679a\u7684\u91cd\u78c5\u70b8\u5f39\uff0c\u4f7f\u7528\u7684\u5c31\u662f\u201cV\uff0d2\u201d\u706b\u7bad\u3002\u4ece\u67d0\u79cd\u610f\u4e49\u4e0a\u8bb2\uff0c\u201cV-2\u201d\u706b\u7bad\u662f\u60df\u4e00\u7684\u4e00\u79cd\u6b66\u5668\uff0c\u6b7b\u4e8e\u7814\u5236\u5b83\u7684\u4eba\u8981\u591a\u4e8e\u53d7\u5b83\u4f24\u5bb3\u7684\u4eba\u3002\u636e\u8d44\u6599\u8868\u660e\uff0c\u4e8c\u6218\u4e2d\u201cV\uff0d2\u201d\u5bfc\u5f39\u603b\u5171\u4f7f12685\u4eba\u4e27\u547d\uff0c\u6709\u4e09\u5206\u4e4b\u4e8c\u4e3a\u5e73\u6c11\u3002\u5176\u4e2d\u82f1\u56fd\u4eba\u67092742\u540d\u6b7b\u5728\u706b\u7bad\u4e4b\u4e0b\uff0c\u91cd\u4f246467\u4eba\u3002\u800c\u5728\u7814\u5236\u201cV\uff0d2\u201d\u706b\u7bad\u7684\u4f69\u7eb3\u660e\u5fb7\u519b\u4e8b\u57fa\u5730\uff0c\u4ece1936\u5e74\u5efa\u7acb\u6b64\u57fa\u5730\u52301945\u5e74\u4e8c\u6218\u7ed3\u675f\uff0c\u81f3\u5c11\u670925000\u540d\u52b3\u5de5\u4e3a\u6b64\u4ed8\u51fa\u4e86\u751f\u547d\u3002\n        \u672c\u6e38\u620f\u7531\u6b64\u865a\u6784\u800c\u6765\u3002\u5982\u679c\u60a8\u671f\u5f85\u661f\u6cb3\u4e92\u52a8\u7ed9\u60a8\u5e26\u6765\u66f4\u591a\uff0c\u66f4\u7cbe\u5f69\u7684\u624b\u673a\u6e38\u620f\uff0c\u8bf7\u767b\u9646\u79fb\u52a8\u68a6\u7f51\u767e\u5b9d\u7bb1\u4e0b\u8f7d\u6211\u4eec\u7248\u6743\u6240\u6709\u7684\u6e38\u620f\uff0c\u8c22\u8c22\uff01";
    /**
     * Help text for states 22 and 27; its '^', '$' and '~' characters are not printed but switch
     * drawText's colour to yellow, blue and the normal text colour.
     */
    static final String iHelpString = "      \u4f5c\u4e3a\u4e00\u540d\u4f18\u79c0\u7684\u76df\u519b\u95f4\u8c0d\uff0c\u4f60\u8981\u53ea\u8eab\u4e00\u4eba\u6df1\u5165\u7eb3\u7cb9\u7684\u5730\u4e0b\u57fa\u5730\uff0c\u5b8c\u6210\u6307\u5b9a\u7684\u4efb\u52a1\u3002\u4ee5\u4e0b\u5185\u5bb9\u5c06\u5e2e\u52a9\u4f60\u8fc5\u901f\u638c\u63e1\u8fd9\u6b3e\u6e38\u620f\u3002\n               $\u4e3b\u89d2\u52a8\u4f5c\n^\u884c\u8d70\uff1a~\n\u5bfc\u822a\u6746\u5de6\u53f3\u6216\u6570\u5b57\u952e4\uff0c6\u8fdb\u884c\u63a7\u5236\uff0c\u53cc\u51fb\u957f\u6309\u65f6\u53ef\u4ee5\u5954\u8dd1\u3002\n^\u8df3\u8dc3\uff1a~\n\u5bfc\u822a\u6746\u5411\u4e0a\u6216\u6570\u5b57\u952e2\uff0c\u5728\u53ef\u6500\u722c\u4f4d\u7f6e\u5c06\u6500\u722c\u3002\n^\u4e0b\u8e72\u6216\u4e0b\u697c\u68af\uff1a~\n\u5bfc\u822a\u952e\u5411\u4e0b\u6216\u6570\u5b57\u952e8,\u4e0b\u697c\u68af\u4f18\u5148\u4e8e\u4e0b\u8e72\u3002\n^\u5f00\u67aa\u5c04\u51fb\uff1a~\n\u6309\u4e0b\u5bfc\u822a\u6746\u6216\u8005\u6570\u5b57\u952e1\u3002\n^\u80c1\u8feb\uff1a~\n\u6570\u5b57\u952e3\uff0c\u654c\u4eba\u80cc\u5bf9\u4e3b\u89d2\u65f6\u4f7f\u7528\u4f7f\u5176\u5931\u53bb\u62b5\u6297\uff0c\u9760\u8fd1\u540e\u518d\u6309\u4e0b\u6570\u5b57\u952e1\u6216\u5bfc\u822a\u6746\u53ef\u5f92\u624b\u6740\u6b7b\u654c\u4eba\u3002\n^\u5de1\u89c6\u6a21\u5f0f\uff1a~\n\u6309\u4e0b*\u53f7\u952e\uff0c\u518d\u901a\u8fc7\u5de6\u53f3\u4e0a\u4e0b\u5bfc\u822a\u6746\u53ef\u67e5\u770b\u8eab\u8fb9\u8f83\u5927\u8303\u56f4\u5185\u7684\u5730\u5f62\u548c\u654c\u60c5\u3002\n^\u5730\u56fe\u6a21\u5f0f\uff1a~\n\u6309\u4e0b#\u53f7\u952e,\u67e5\u770b\u5927\u5730\u56fe\u3002\n\n              $\u7269\u54c1\u4f7f\u7528\n~\u6570\u5b57\u952e7\uff0c9\u5207\u6362\u4e3b\u89d2\u5f53\u524d\u6301\u6709\u7684\u7269\u54c1\uff0c\u663e\u793a\u5728\u5c4f\u5e55\u53f3\u4e0b\u89d2\uff0c\u6309\u4e0b\u53f3\u8f6f\u952e\u540e\u4f7f\u7528\u8be5\u7269\u54c1\u3002\u53ef\u5728\u7ad9\u5b9a\uff0c\u8e72\u4e0b\uff0c\u6500\u722c\u7b49\u72b6\u6001\u4e0b\u4f7f\u7528\u3002\n^\u9999\u70df\uff1a~\n\u5438\u5f15\u5fb7\u519b\u89c6\u7ebf\uff0c\u4f7f\u5fb7\u519b\u8d70\u81f3\u9999\u70df\u5904\u7ad9\u5b9a\u4e00\u6bb5\u65f6\u95f4\u3002\n^\u5564\u9152\uff1a~\n\u4f7f\u5fb7\u519b\u660f\u7761\u4e00\u6bb5\u65f6\u95f4\uff0c\u89c6\u7ebf\u5168\u65e0\u3002\n^\u7eb3\u7cb9\u519b\u670d\uff1a~\n\u5728\u4e00\u5b9a\u65f6\u95f4\u5185\u4f2a\u88c5\u81ea\u5df1\uff0c\u4f7f\u5fb7\u519b\u65e0\u6cd5\u8bc6\u522b(\u4f46\u662f\u76d6\u4e16\u592a\u4fdd\u53ef\u8bc6\u7834!)\u3002\n\n$\u5ba2\u670d\u7535\u8bdd\uff1a~\n000-12345678\n$\u5ba2\u670d\u4fe1\u7bb1\uff1a~\nhelp@support.example\n                 $(\u7ed3\u675f)~";
    /**
     * Text for states 17 and 28, reached from the title menu.
     */
    static final String iAboutString = "                \u7248\u6743\u8bf4\u660e\n           \u00a92004 \u661f\u6cb3\u4e92\u52a8\n                \u7248\u6743\u6240\u6709\n\u4e2d\u56fd\u603b\u53d1\u884c\uff1a\n\u793a\u4f8b\u53d1\u884c\u96c6\u56e2\n\n\u6e38\u620f\u7f51\u7ad9\n        www.play.example\n\n      \u53e6\u4e00\u6b3e\u4fa6\u63a2\u89e3\u8c1c\u6e38\u620f\u300a\u63a8\u7406\u795e\u63a2\u300b\u5373\u5c06\u63a8\u51fa\uff0c\u67e5\u8be2\u8be6\u60c5\u8bf7\u767b\u9646www.play.example\uff0c\u6216\u767b\u9646\u6e38\u620f\u767e\u5b9d\u7bb1\u4e0b\u8f7d\uff0c\u611f\u8c22\u60a8\u7684\u652f\u6301\uff01";

    /**
     * init() fills iPalette from /pal, so the array must exist before init runs; an iPressedKey of
     * -1 means no key was pressed this frame.
     */
    CGame() {
	this.iPalette = new short[256];
        CGame.bGameRunning = true;
        this.init();

        CGame.bUpdateScreen = true;
        CGame.iPressedKey = -1;
    }

    /**
     * Frame loop on its own thread: each pass stirs rand, advances iGameTime, paints
     * synchronously, then yields until 140 ms have passed since the pass began. The game therefore
     * runs at most about seven frames a second, and a slow frame simply lasts longer. Clearing
     * bGameRunning, as the title menu's exit entry does, ends the loop and quits the MIDlet.
     */
    public final void run() {
        while (CGame.bGameRunning) {
            long time = System.currentTimeMillis();

            // Mixes the clock into rand every frame: the product time*rand is shifted right by the
            // low four bits of the time (0 to 15), added to rand and XORed with a constant.
            CGame.rand = (int) ((time * CGame.rand >> (int) (time & 15L)) + CGame.rand ^ 305432181);
            // iGameTime advances only while not paused; if the increment overflows to a negative
            // int it restarts at 0, which keeps the blink masks used in paint (iGameTime & 1, & 3,
            // & 15) working on a non-negative counter.
            if (!CGame.bGamePaused && ++CGame.iGameTime < 0) CGame.iGameTime = 0;

            // serviceRepaints blocks until paint has run, so all the game logic inside paint
            // finishes before the frame timer starts waiting.
            this.repaint();
            this.serviceRepaints();

            while (System.currentTimeMillis() - time < 140L) Thread.yield();
        }
        // Reached only after bGameRunning turns false.
        MIDletApp.quitApp();
    }

    /**
     * Reads the /base table in its fixed on-disk order and sizes every shared array from it. Each
     * readShort takes a two-byte little-endian value, so moving or dropping one read shifts every
     * later field. Counts are used as stored, whether they come from signed shorts or from single
     * bytes.
     */
    final void loadBaseData(InputStream i) throws IOException {
		// Sounds come from their own resources, so loading them first consumes no /base bytes.
		initSound();
	    	// Slots 0 to 6 hold the counts of the items in item_name, door key flags start at
	    	// DOOR_OFFSET, and the last slot is the flag tested by finishMission type 2 and by the
	    	// boss skip in setCurrentBlock; the stored count plus seven sizes the whole array.
	    	iFlags 		      = new byte [ readShort(i) + 6 +1];
    		// The tile count is stored in one byte; each tile keeps 24*24 = 576 16-bit colours in
    		// iMapImageBuffer.
    		iMapTileCount        = (byte) i.read ();
		iMapType 	      = new byte[ iMapTileCount ];
    		iMapImageBuffer     = new short[ iMapTileCount*24*24 ];

	    	// Each sprite image gets a buffer offset and six info bytes: width, height, and the
	    	// four bytes that loadImage copies from the stream.
	    	CGame.iSpriteImageCount = readShort(i);
	    	CSprite.iImageInfoOffset = new int[ CGame.iSpriteImageCount ];
	    	CSprite.iImageInfo 	  = new byte[ CGame.iSpriteImageCount * 6 ];
	    	// CSprite and CGame share one pixel buffer; its size is masked to an unsigned 16-bit
	    	// value, so it can be up to 65535 bytes.
	    	CSprite.iImageBuffer	 =
	    	CGame.iImageBuffer	 = new byte[ readShort(i) & 0xffff ];

	    	// Scratch pixel buffer sized to the largest image.
	    	CGame.iMaxImageSize = readShort(i);
		iPixelsBuffer       = new short[ CGame.iMaxImageSize ];

                // One unsigned byte gives the slot count (0 to 255). CSprite.iSprite gets that
                // many fresh sprites, while iSpriteSlot stays empty until initGameData and
                // setCurrentBlock fill it. iBoxSlot is the same array that CSprite uses as its box
                // list.
                int count = i.read() &0xff;
                iSpriteSlot = new CSprite[ count ];
                iBoxSlot = new CSprite[ count ];
                CSprite.iBox = iBoxSlot;
                CSprite.iSprite     = new CSprite[ count ];
                for (count = 0; count < CSprite.iSprite.length; count++)
	             CSprite.iSprite[count] = new CSprite();

                // Starting block and player position that the title menu's new-game entry uses.
                CGame.init_player_block = readShort(i);
                CGame.init_player_posx = readShort(i);
                CGame.init_player_posy = readShort(i);

                // Per mission: a type byte (the switch in finishMission), a pointer into
                // iMissionData for its condition, an offset and length into the string pool for
                // its description, the number of target points, and a pointer to those points,
                // also in iMissionData.
                iMissionCount = (byte) i.read();
                iMissionType = new byte[ iMissionCount ];
                iMission = new short[ iMissionCount ];
                iMissionDescPtr = new short[ iMissionCount * 2 ];
                iMissionTPC = new byte[ iMissionCount ];
                iMissionTargetPos = new short[ iMissionCount ];

                for (int j = 0; j < iMissionCount; j++){
			iMissionType[j] = (byte) i.read();
			iMission[j]     = readShort(i);
			iMissionDescPtr[j*2]  = readShort(i);
			iMissionDescPtr[j*2+1] = readShort(i);
			iMissionTPC[j] = (byte) i.read();
			iMissionTargetPos[j] = readShort(i);
                }

                // Hint bytes are sized from the first mission's target count; drawGMap indexes
                // this array by target number while mission 0 is current.
                iMissionHint = new byte[ iMissionTPC[0] ];

                // iMissionData is one flat pool of shorts that the per-mission pointers index
                // into.
                count = readShort(i);
                iMissionData = new short[count];
                for (int j = 0; j < count; j++)
		    iMissionData[j] = readShort(i);

                // The global map size is the bounding box of all blocks, in map cells, found by
                // the loop below.
                CGame.iGMapWidth = 0;
                CGame.iGMapHeight = 0;

                // Per block: cell position and size, a palette byte, the tile offset in wholeMap
                // and the record offset in wholeSprites.
                count= readShort(i);
                iBlockX      = new byte[count];
                iBlockY      = new byte[count];
                iBlockWidth  = new byte[count];
                iBlockHeight = new byte[count];
                iBlockPalette = new byte[count];
                iBlockMap   = new int [count];
                iBlockSprite = new int[count];
                int max = 0;
		CGame.iMapSaveSize =0;
                for (int j = 0; j < iBlockX.length; j++){
    		    iBlockX[j] = (byte) i.read();
		    iBlockY[j] = (byte) i.read();
		    iBlockWidth[j] = (byte) i.read();
		    iBlockHeight[j] = (byte) i.read();
		    iBlockPalette[j] = (byte) i.read();
		    iBlockMap[j] = readShort(i);
		    iBlockSprite[j] = readShort(i);
		    // Tile count of the block, since each cell is 8 tiles wide and 6 high; iMap is later
		    // sized to the largest block so that any block fits. Example: a block 3 cells by 2
		    // needs 3*2*48 = 288 tiles.
		    int tmp = iBlockWidth[j] * iBlockHeight[j] * 8 * 6;
                    if (max < tmp)  max = tmp;

                    // Example: a block at cell x 2 that is 3 cells wide pushes iGMapWidth to at
                    // least 5.
                    if (iBlockX[j] + iBlockWidth[j] > CGame.iGMapWidth)
                        CGame.iGMapWidth = iBlockX[j] + iBlockWidth[j];
                    if (iBlockY[j] + iBlockHeight[j] > CGame.iGMapHeight)
                        CGame.iGMapHeight = iBlockY[j] + iBlockHeight[j];
		    // Sum of all block areas in cells; saveGame and loadGame use it as the exact size of
		    // the two map-attribute records.
		    CGame.iMapSaveSize +=(iBlockWidth[j] * iBlockHeight[j]);
                }
                CGame.iMap = new byte[max];
		// Per-cell attributes over the whole bounding box: iGMapAttr holds visited and marker
		// bits, and iGMapExitAttr holds the outline and exit bits that drawGMap draws.
		iGMapAttr = new byte[CGame.iGMapWidth *CGame.iGMapHeight];
		iGMapExitAttr = new byte[CGame.iGMapWidth *CGame.iGMapHeight];

    }

    /**
     * Opens a packaged resource through a system class's getResourceAsStream; the paths passed in
     * start with '/', so they resolve from the root of the application's resources.
     */
    static final InputStream GetResource(String s)
    {
        return (new StringBuffer()).append('a').getClass().getResourceAsStream(s);
    }

    /**
     * Each tile is one palette-bank byte followed by 24*24 pixels packed two per byte. The bank is
     * shifted left four bits to pick a 16-colour run of iPalette, so bank 3 uses entries 48 to 63.
     * Tiles are stored back to back, 576 shorts apart, so tile n starts at n*576, which drawScreen
     * relies on.
     */
    static final void loadMapImage(InputStream i) throws IOException
    {
        int index = 0;

        for (int j = 0; j < iMapTileCount; j++) {
            int bg = i.read() & 0xff;
            CGame.loadImageData(i, 24, 24, bg << 4, iMapImageBuffer, index);
            index += 576;
        }
    }

    /**
     * Reads one sprite image record: four info bytes, a palette base byte, width and height, then
     * packed pixels expanded to one palette index per byte. It uses and advances
     * CSprite.iImageIndex and iImageBufferIndex, so images must be loaded in order after those
     * counters are reset. Example: a 16 by 24 image placed at buffer offset 1000 moves the next
     * image to offset 1384.
     */
    static final void loadImage(InputStream input) throws IOException
    {
        final int info = CSprite.iImageIndex * 6;

        CSprite.iImageInfo[info + 2] = (byte) input.read();
        CSprite.iImageInfo[info + 3] = (byte) input.read();
        CSprite.iImageInfo[info + 4] = (byte) input.read();
        CSprite.iImageInfo[info + 5] = (byte) input.read();
        int bg = input.read() & 0xff;
        int w  = input.read() & 0xff;
        int h = input.read() & 0xff;
        CSprite.iImageInfo[info] = (byte) w;
        CSprite.iImageInfo[info + 1] = (byte) h;
        CGame.loadImageData(input, w, h, bg, CGame.iImageBuffer, CGame.iImageBufferIndex);

        CSprite.iImageInfoOffset[CSprite.iImageIndex] = CGame.iImageBufferIndex;
        CGame.iImageBufferIndex += w * h;
	CSprite.iImageIndex++;
    }

    /**
     * Reinitialises the preallocated sprite in a slot for a new type and position. The slot must
     * already hold a sprite, and the image start comes from iSpriteOff by type, so initGameData
     * must have built that table first.
     */
    static final void newSprite(int slot, int type, int x, int y)
    {
	CSprite s = iSpriteSlot[slot];
	s.iDirection = 0;
	s.iHP = 0;
	s.iState = 0;
	s.iType = (byte) type;
	s.iX = (short) x;
	s.iY = (short) y;

	s.iState = 0;
	s.iMood = 0;
	s.bInScreen = false;

	s.setMotionArg(0,0,0);
	s.iImageOffset = iSpriteOff[type];
	s.setFrames(CSprite.MOTION_STATIC);
    }

    /**
     * Reads a count byte, then that many images in sequence.
     */
    static final void loadImageGroup(InputStream i) throws IOException
    {
	final int count = i.read() & 0xff;
	for (int j = 0; j < count; j++)  CGame.loadImage(i);
    }

    /**
     * Loads what a new game needs and resets progress: the string pool, the door-name pointers,
     * the tile images and the sprite image groups, then it clears iFlags and sets up the player.
     * The image counters are reset to 0 first, so the sprite images overwrite the logo images that
     * loadLogos left in the shared buffer. Read errors are swallowed, leaving whatever was loaded
     * up to that point.
     */
    static final void initGameData()
    {
	try {
	    InputStream i = GetResource("/string");

            // The pool is stored as a count followed by 16-bit little-endian characters; strings
            // are later cut from it by (offset, length) pairs.
            short len = readShort(i);
            iStringPool = null;
            iStringPool = new char[ len ];
            for (int j = 0; j < len; j++) {
                iStringPool[j] = (char) readShort(i);
            }
            // Two shorts per door: the offset and length of its name in the pool.
            iDoorNamePtr = new short[ readShort(i)*2 ];
            for (int j = 0; j < iDoorNamePtr.length; j++) {
                iDoorNamePtr[j] = readShort(i);
            }
            i.close();

	    i = GetResource("/tile");
	    CGame.loadMapImage(i);
	    i.close();

	    iImageBufferIndex = 0;
	    CSprite.iImageIndex = 0;

	    // iSpriteOff maps a sprite type to the index of its first image, and each group's start
	    // index is captured just before that group is read. Types 5 to 18 get successive images of
	    // the fourth group, starting at its second image; type 0 gets that group's first image.
	    // Types 25, 24 and 26 share the images of types 6, 11 and 4.
	    iSpriteOff[ 1] = CSprite.iImageIndex;
	    i = GetResource("/sprite");
	    CGame.loadImageGroup(i);
            iSpriteOff[ 3] = CSprite.iImageIndex;
	    CGame.loadImageGroup(i);
            iSpriteOff[26] =
	    iSpriteOff[ 4] = CSprite.iImageIndex;
	    CGame.loadImageGroup(i);
	    // Example: if the fourth group starts at image 40, type 5 gets 41 and type 18 gets 54; the
	    // table holds bytes, so these indices must stay below 128.
	    for (int j = 5; j <= 18; j++)
		iSpriteOff[ j] = (byte) (CSprite.iImageIndex + (j-4));
            iSpriteOff[25] = iSpriteOff[ 6];
            iSpriteOff[24] = iSpriteOff[11];
	    iSpriteOff[ 0] = CSprite.iImageIndex;
	    CGame.loadImageGroup(i);
            // Unlike iSpriteOff, this records a byte offset in the pixel buffer: where the pixels
            // of the fifth group begin.
            CGame.iMoodImageOff = CGame.iImageBufferIndex;
            CGame.loadImageGroup(i);
            i.close();
            // Item counters 0, 1 and 2 start at one; every key flag and the last flag start
            // cleared.
            for (int j = 0; j < iFlags.length; j++)   iFlags[j] = 0;
            iFlags[0] = 1;
            iFlags[1] = 1;
            iFlags[2] = 1;

	    CGame.iAlert = 0;
            // Starting bullet count; the HUD draws it as two digits.
            CGame.iBullet = 30;
            CGame.iPTime = 0;
	    // bSetPos makes the first game frame place the camera directly instead of easing it into
	    // position.
	    CGame.bSetPos = true;
            // The player is always sprite 0 in slot 0, so drawScreen paints it last and paint
            // updates it first each frame.
            CGame.iPlayer = CSprite.iSprite[0];
            CGame.iPlayer.iHP = CSprite.PLAYER_MAXHP;
            CGame.iSpriteSlot[0] = CGame.iPlayer;
 	    CGame.iPlayer.iType = CSprite.TYPE_PLAYER;
	    CGame.iPlayer.iPal = 112;
	} catch (IOException e) {}
    }

    /**
     * Loads the splash logos into the shared image buffer from offset 0. Unlike loadImage, the
     * pixels stay packed two per byte (w*h/2 bytes), and only the palette byte, width and height
     * are kept; drawLogo unpacks them when drawing. Example: a 100 by 50 logo uses 2500 bytes.
     */
    static final void loadLogos()
    {
	try {
	    CGame.iImageBufferIndex = 0;
	    CSprite.iImageIndex = 0;
	    InputStream i = GetResource("/logos");
	    int count = i.read() & 0xff;
	    for (int j = 0; j < count; j++) {
		// skip the stored length
		CGame.readInt(i);
		CSprite.iImageInfo[CSprite.iImageIndex * 6 + 2] = (byte) i.read();
		int w =  i.read() & 0xff;
		int h =  i.read() & 0xff;
		CSprite.iImageInfo[CSprite.iImageIndex * 6] = (byte)w;
		CSprite.iImageInfo[CSprite.iImageIndex * 6 + 1] = (byte)h;
		for (int k = 0; k < (h*w) >> 1; k++)
		    iImageBuffer[CGame.iImageBufferIndex + k] = (byte)i.read();
		CSprite.iImageInfoOffset[CSprite.iImageIndex] = CGame.iImageBufferIndex;
		CGame.iImageBufferIndex += (h*w) >> 1;
		CSprite.iImageIndex++;
	    }
	    i.close();
	} catch (IOException e) {}
    }

    /**
     * Checks for an existing save, then loads every fixed resource in order; any exception aborts
     * the load, prints the trace and returns false. The base data must come first, because
     * /tiletype and the later scans index arrays that loadBaseData creates.
     */
    final boolean init()
    {
	RecordStore a = null;
        try
	{
            // Opening without create throws when no save exists, which leaves beSaved false and
            // greys out the continue entry of the title menu.
            a = RecordStore.openRecordStore("act2s", false);
	    if (a != null) {
		a.closeRecordStore();
		beSaved = true;
	    }
        }
        catch(Exception e)
        {
        }

        try
        {
	    InputStream i = GetResource("/base");
	    loadBaseData(i);
            i.close();

            // One type byte per tile: the high nibble is an exit or special code (TILE_UP and the
            // rest), and the low nibble lines up with the TILE_*PASS constants.
            i = GetResource("/tiletype");
	    for (int j = 0; j < CGame.iMapTileCount; j++)
	    		iMapType[j] = (byte) i.read();
            i.close();

            // Every colour has 0xf000 ORed in, which is full alpha when drawLogo draws it as 4444
            // ARGB; drawScreen draws the same shorts as 444 RGB, which ignores the top nibble.
            i = GetResource("/pal");
            for (int j = 0; j < 256; j++)
	            	iPalette[j] = (short) (CGame.readShort(i) | 0xf000);
            i.close();

	    // The /i resource is a fixed 13324-byte concatenation of PNG files, cut apart at each PNG
	    // signature.
	    i = CGame.GetResource("/i");
		byte [] b = new byte[13324];
		i.read(b, 0, b.length);
		int imgcount_cookie = 0;
		int start = 0;
		// Scanning starts at 8, so the first file's own signature at offset 0 is not taken as a
		// split. Each later signature closes the previous image and starts the next, and the last
		// image runs to the end of the buffer. iCookie has 24 entries, so the data may hold at
		// most 24 images.
		int j = 8;
		// split the packed resource at each PNG signature
		while (j+7 < b.length) {
			if ((b[j] & 0xff) == 0x89
			&& (b[j+1] & 0xff)== 0x50
			&& (b[j+2] & 0xff)== 0x4e
			&& (b[j+3] & 0xff)== 0x47
                        && (b[j+4] & 0xff)== 0x0d
			&& (b[j+5] & 0xff)== 0x0a
			&& (b[j+6] & 0xff)== 0x1a
			&& (b[j+7] & 0xff)== 0x0a
			) {
	        		iCookie[imgcount_cookie] = Image.createImage(b, start, j-start);
				imgcount_cookie++;
				start = j;
			}
			j++;
		}
		iCookie[imgcount_cookie] = Image.createImage(b, start, b.length-start);
		i.close();

		// The tile map of every block, held in one fixed 7920-byte array; setCurrentBlock copies a
		// block's tiles from its offset in iBlockMap.
		i = CGame.GetResource("/map");
		wholeMap = new byte[7920];
		i.read(wholeMap, 0, wholeMap.length);
		i.close();


 	        // All the blocks' sprite records, held in one fixed 2987-byte array and indexed by
 	        // iBlockSprite.
 	        i = CGame.GetResource("/sprites");
                wholeSprites  = new byte[2987];
                i.read(wholeSprites, 0, wholeSprites.length);

                // Counting every byte equal to a door type gives an upper bound on the number of
                // door records, because coordinate and parameter bytes may match too; wholeDoor is
                // sized from this count and filled below.
                int count = 0;
                for (j = 0; j < wholeSprites.length; j++)
                      if ((wholeSprites[j] == CSprite.TYPE_DOOR) || (wholeSprites[j] == CSprite.TYPE_MDOOR)) count++;

                // Four shorts per door: block index, x, y, and the key id, or for mission doors
                // MDOOR_OFFSET plus the mission number.
                wholeDoor = new short[count << 2];
                int p = 0;
                // Walks each block's records from just past its count byte up to the next block's
                // start, or to the end of the data for the last block. The step sizes must match
                // the bytes setCurrentBlock consumes for each type: type, x and y take 5 bytes, and
                // each extra field adds its own width.
                for (j = 1; j <= iBlockSprite.length; j++) {
                     // Starts one byte past the block's sprite count byte.
                     int k = iBlockSprite[j-1] + 1;
                     int end = j < iBlockSprite.length ? iBlockSprite[j] : wholeSprites.length;
                     while (k < end) {
                           switch (wholeSprites[k])
                           {
                                  case    CSprite.TYPE_BOMB:
                                  case    CSprite.TYPE_SWITCH:
                                  case    CSprite.TYPE_KEY:
                                  case    CSprite.TYPE_BOMBPLACE:
                         	          k += 6;
                                          break;
                                  case CSprite.TYPE_BOX:
                                  case CSprite.TYPE_WIRE:
                                  case CSprite.TYPE_CIGARETTE:
                                  case CSprite.TYPE_WINE:
                                  case CSprite.TYPE_SCISSORS:
                                  case CSprite.TYPE_HEART:
                                  case CSprite.TYPE_CLOTH:
                                  case CSprite.TYPE_BULLET:
                                  case CSprite.TYPE_MAP:
                                  case CSprite.TYPE_SAVEPOINT:
                                          k += 5;
  				          break;
                                  case CSprite.TYPE_ELEVATOR:
                                  	  // Elevator: 5 bytes plus two range shorts and one byte.
                                  	  k += 10;
                                          break;
                                  // Doors are copied into wholeDoor so that paint can later mark a
                                  // mission door's cell as opened without loading its block.
                                  case CSprite.TYPE_DOOR:
                                  case CSprite.TYPE_MDOOR:
                                          wholeDoor[p] = (short) (j-1);
                                          wholeDoor[p+1] = readShort(wholeSprites[k+1], wholeSprites[k+2]);
                                          wholeDoor[p+2] = readShort(wholeSprites[k+3], wholeSprites[k+4]);
                                          // Adding 500 keeps mission numbers apart from key ids;
                                          // paint subtracts MDOOR_OFFSET to find the door of a
                                          // mission it has just finished.
                                          if (wholeSprites[k] == CSprite.TYPE_MDOOR)
	                                             wholeDoor[p+3] = (short) (wholeSprites[k+5] +MDOOR_OFFSET);
                                          else       wholeDoor[p+3] = wholeSprites[k+5];
                                          p += 4;
                                          k += 6;
                                          break;
                                  // These literal types take 11 bytes: 5 plus two shorts and two
                                  // bytes, the same layout that setCurrentBlock reads for records
                                  // with two ranges, an HP byte and a state byte.
                                  case    3:
                                  case    4:
                                  case    26:
            	                        k += 11;
                                          break;
                                  default:
            	                        k += wholeSprites[k] << 3;
                        	}   // end switch
                        } // end while
                } // end for


                i.close();

                // The logos are loaded last, so they occupy the start of the image buffer until a
                // game starts and initGameData overwrites them.
                CGame.loadLogos();
		// CSprite draws with this same palette array.
		CSprite.iPalette = CGame.iPalette;
                // Makes state 4 draw the title screen once.
                iUpdateTitle = true;
	    return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }



    /**
     * Marks an exit on the world map for the cell that contains a tile offset, given in tiles
     * inside the block. The tile's column divided by 8 and its row divided by 6 give the cell
     * inside the block, which is then shifted by the block's cell position. The mask clears the
     * wall bit on that side and flag sets the matching exit bit, so the outline shows a gap there.
     * Example: in a block 16 tiles wide, offset 100 is column 4, row 6, which gives cell (0, 1).
     */
    final void recordExit(int offset, int block, int mask, int flag)
    {
        byte x = (byte) (offset % iMapWidth >> 3);
        byte y = (byte) (offset / iMapWidth / 6);
	offset = iBlockY[block] *iGMapWidth +iBlockX[block];
        iGMapExitAttr[offset + y *iGMapWidth + x] &= mask;
        iGMapExitAttr[offset + y *iGMapWidth + x] |= flag;
    }

    /**
     * Returns the first block whose tile rectangle contains tile (x, y), or -1 if none does.
     * Blocks are tested in index order, so if two overlap the lower index wins; block sizes are in
     * cells, hence the factors 8 and 6.
     */
    private final int searchBlock(int x, int y)
    {
        for (int j = 0; j < iBlockX.length; j++) {
            int bx = iBlockX[j]*8;
	    int by = iBlockY[j]*6;
            if ((x >= bx) && (x < bx + (iBlockWidth[j] << 3)) &&
               (y >= by) && (y < by + (iBlockHeight[j]*6)))
                return j;
        }
        return -1;
    }

    /**
     * Appends a slot's sprite to CSprite's box list; setCurrentBlock resets iBoxCount to 0 first,
     * and the list can hold as many entries as there are slots.
     */
    private static final void newBox(int idx)
    {
	CSprite.iBox[ CSprite.iBoxCount ] = iSpriteSlot[idx];
	CSprite.iBoxCount++;
    }

    /**
     * Stores a loading percentage and repaints at once, so the loading bar of state 16 updates
     * while setCurrentBlock is still running inside paint. tmpj is shared with other states, such
     * as the fade of state 21.
     */
    final void setProc(int p)
    {
	CGame.tmpj  = p;
        repaint();
        serviceRepaints();
    }
    static int current_palette_id = 0;
    /**
     * Makes block the current one. On the first visit it draws the block's outline into the world
     * map; then it copies the tiles into iMap, records the exit tiles, and rebuilds the sprite
     * slots, entry points and colour swaps from the block's records in wholeSprites. It pushes the
     * loading state 16 for the whole job and pops it at the end. The parse walks off through the
     * record bytes in the same order and with the same sizes that init's skip table assumes.
     */
    final void setCurrentBlock(int block)
    {
        CGame.iCurrentBlock = block;
	int offset = iBlockY[block]*iGMapWidth + iBlockX[block];
    	// A zero attribute at the block's top-left cell means the block was never visited; below,
    	// every cell of a visited block gets bit 1.
    	if (iGMapAttr[offset] ==0) {

    	    // Outline bits per cell are 0x80 top, 0x40 bottom, 0x20 left and 0x10 right. A one-row
    	    // block gets top and bottom on every cell (0xC0 = 192), plus left on the first cell
    	    // (224) and right on the last (208).
    	    if (iBlockHeight[block] == 1) {
    		for (int j = 0; j < iBlockWidth[block]; j++) {
                    if (j == 0)
                    		iGMapExitAttr[offset] |= 224;
		    else
		    if (j == iBlockWidth[block]-1)
                    		iGMapExitAttr[offset] |= 208;
                    else   	iGMapExitAttr[offset] |= 192;
                    iGMapAttr[offset] |=1; offset++;
                }
            } else
      	    if (iBlockWidth[block] == 1) {
                for (int i1 = 0; i1 < iBlockHeight[block]; i1++) {
                    if (i1 == 0)
                        iGMapExitAttr[offset] |= 176;
                    else
                    if (i1 == iBlockHeight[block]-1)
                        iGMapExitAttr[offset] |= 112;
                    else   iGMapExitAttr[offset] |= 48;

                    iGMapAttr[offset] |=1;
                    offset +=iGMapWidth;
                }

            } else {
                // General case: top-row cells get 0x80, bottom-row cells 0x40, the first column
                // 0x20 and the last column 0x10, combined at the corners, e.g. 160 for the
                // top-left cell.
                for (int j = 0; j < iBlockHeight[block]; j++) {
                    for (int i1 = 0; i1 < iBlockWidth[block]; i1++) {
                        if (j == iBlockHeight[block]-1) {
                            if (i1 == iBlockWidth[block]-1)
                                iGMapExitAttr[offset] |= 80;
                            else
			    if (i1 == 0)
                            		iGMapExitAttr[offset] |= 96;
                            else   	iGMapExitAttr[offset] |= 64;
                        } else
                        if (j == 0) {
                            if (i1 == iBlockWidth[block]-1)
                                iGMapExitAttr[offset] |= 144;
                            else
			    if (i1 == 0)
            			iGMapExitAttr[offset] |= 160;
                            else   	iGMapExitAttr[offset] |= 128;

                        } else {
                            if (i1 == iBlockWidth[block]-1)
                                iGMapExitAttr[offset] |= 16;
                            else
			    if (i1 == 0)
            			iGMapExitAttr[offset] |= 32;

                        }
                        iGMapAttr[offset] |=1;
                        offset++;
                    }
                    // Skips the cells that lie outside this block to reach the start of its next
                    // row.
                    offset += (iGMapWidth -iBlockWidth[block]);
                }

            }
        }

        // Block size in tiles (8 by 6 per cell) and in pixels (24 per tile);
        // CSprite.iPlayerFallPos is set to the pixel height.
        CGame.iMapWidth = iBlockWidth[block]*8;
        CGame.iMapHeight = iBlockHeight[block]*6;
        CGame.iMapWidthP = iMapWidth * 24;
        CGame.iMapHeightP = iMapHeight * 24;
        CSprite.iPlayerFallPos = iMapHeightP;

        // The loading state stays on top while tiles and sprites are rebuilt, and setProc repaints
        // it as the work progresses.
        CGame.pushState(16);
	setProc(0);
	for (int j=0; j < iMapWidth * iMapHeight ; j++)
	{
		// Tiles are copied from the block's offset in wholeMap, row after row, iMapWidth tiles per
		// row.
		CGame.iMap[j] = wholeMap[iBlockMap[block] + j];

    		// Only the high nibble of the tile type marks an exit; each kind replaces the wall bit
    		// on that side of the cell's outline with an exit bit.
    		switch (iMapType[CGame.iMap[j]] & 0xf0) {
                case TILE_RIGHT:
		      recordExit(j, block, 0xef,0x01);
                    break;
                case TILE_LEFT:
		      recordExit(j, block, 0xdf,0x02);
                    break;
                case TILE_DOWN:
		      recordExit(j, block, 0xbf,0x04);
                    break;
                case TILE_UP:
		      recordExit(j, block, 0x7f,0x08);
                    break;
                }
	}
	setProc(20);
	setProc(60);
    // Drops the previous block's boxes and resets slots 1 onward to their preallocated sprites;
    // slot 0, the player, keeps its state across blocks.
    for (int bc = 0; bc < CSprite.iBoxCount; bc++) CSprite.iBox[bc] = null;

    CSprite.iBoxCount = 0;
    for (int t = 1; t < iSpriteSlot.length; t++) {
            iSpriteSlot[t] = null;
            iSpriteSlot[t] = CSprite.iSprite[t];
            iSpriteSlot[t].iSlot = (byte) t;
            iSpriteSlot[t].iHP = 0;
    }
    int off = 0;
    // Record layout: a count byte, then per sprite a type byte, x and y as little-endian shorts,
    // then type-specific bytes. Java evaluates the two readShort arguments left to right, so the
    // off++ inside them read the low byte first and then the high byte.
    iBlockSpriteCount = wholeSprites[iBlockSprite[block] + off++] &0xff;
    // Enemies start awake if the alert is still running when the block is entered.
    CGame.bAwaked = (iAlert > 0);
    for (int t = 1; t <= iBlockSpriteCount; t++) {
            byte type = wholeSprites[iBlockSprite[block] + off++];
            byte flag = 0;

            short x = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);
            short y = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);

            // Collected objects are not recreated: a skipped record lowers the count and reuses
            // the same t, so the kept sprites stay in consecutive slots 1..iBlockSpriteCount. A
            // skip must still consume the record's extra bytes. The map and the scissors have
            // none, the key and bomb flag byte is read before the test, and the boss skips its
            // six.
            if ((type == CSprite.TYPE_MAP) && (iFlags[6] >0))
              { iBlockSpriteCount--; t--; continue; }
            if (((type == CSprite.TYPE_KEY) || (type == CSprite.TYPE_BOMB)))
                 {
                  flag = wholeSprites[iBlockSprite[block] + off++];
                  // Once iFlags at DOOR_OFFSET plus the record's flag byte is set, this key or
                  // bomb is no longer placed.
                  if (iFlags[flag + DOOR_OFFSET] >0) { iBlockSpriteCount--; t--; continue;}
             } else {
		    if (type == CSprite.TYPE_SCISSORS)
		    {
			if (iFlags[4] >0) { iBlockSpriteCount--; t--; continue;}
                    }  else if ((type == CSprite.TYPE_BOSS)&& (iFlags[iFlags.length-1] > 0))
                                {
                                  off +=6; iBlockSpriteCount--; t--; continue;
                                }
             }
  	    newSprite(t, type, x, y);

            CSprite s = iSpriteSlot[t];
            switch(type) {
   		case	CSprite.TYPE_SOLDIER:
     		case    CSprite.TYPE_GESTAPO:
     		case   CSprite.TYPE_BOSS:
                        // Palette base by type: 80, 96 or 176.
                        s.iPal = (short) (s.iType == CSprite.TYPE_SOLDIER ? 80 : (s.iType == CSprite.TYPE_GESTAPO ? 96 : 176));
    		        s.iRangeL = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);
    		        s.iRangeR = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);
                        s.iHP      = wholeSprites[iBlockSprite[block] + off++];
                        s.iState   =        wholeSprites[iBlockSprite[block] + off++];
                        // Bit 0x10 of the stored state encodes facing: when it is set, iDirection
                        // becomes 1, and the bit is cleared so that iState holds only the state
                        // value.
                        if ((s.iState & 16) !=0 ) {  s.iDirection = 1; s.iState &=  (~0x10); }
                        else s.iDirection = 0;
                        // While an alert is running, sleeping enemies start out patrolling.
                        if ((iAlert > 0) && (s.iState == CSprite.ES_SLEEP))    s.iState = CSprite.ES_PATROL;
   			break;

                case	CSprite.TYPE_BOMB:
                case    CSprite.TYPE_KEY:
                        s.iPal = 192;
                        // Keys and bombs keep their flag byte in iHP.
                        s.iHP   = flag;
                        break;
                case    CSprite.TYPE_BOMBPLACE:
                        s.iPal = 196;
                        s.iHP   = wholeSprites[iBlockSprite[block] + off++];
			s.iState = 0;
                        break;

                case	CSprite.TYPE_DOOR:
                case	CSprite.TYPE_MDOOR:
                        // Doors are solid boxes. On the map their cell gets bit 4, and also bit 8
                        // when the key is held or, for a mission door, when the current mission is
                        // past the door's number; bit 8 draws the door blue instead of red. Pixel
                        // to cell: divide by 24 for the tile, then by 8 or 6, so x 400 gives tile
                        // 16 and cell 2.
                        s.iPal = (short) (type == CSprite.TYPE_DOOR? 0: 128);
                        s.iHP   = wholeSprites[iBlockSprite[block] + off++];
                        newBox(t);
                        recordSprite(s.iX/24 >>3, s.iY/24/6, block, 4);
	                if (((type == CSprite.TYPE_DOOR) && (iFlags[s.iHP+DOOR_OFFSET] == 1)) || ((type==CSprite.TYPE_MDOOR) && (iCurrentMission >s.iHP)))
	                    recordSprite(s.iX/24 >>3, s.iY/24/6, block, 8);
                        break;

                case	CSprite.TYPE_ELEVATOR:
                        s.iPal = 192;
                        s.iRangeL = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);
			s.iRangeR = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);
                        s.iHP   = wholeSprites[iBlockSprite[block] + off++];
                	newBox(t);
     			break;

		// The switch reads its HP byte and then falls through to share the scissors setup.
		case	CSprite.TYPE_SWITCH:
                        s.iHP   = wholeSprites[iBlockSprite[block] + off++];
		case	CSprite.TYPE_SCISSORS:
                        s.iState = 0;
     			s.iPal  = 240;
			break;
		case    CSprite.TYPE_MAP:
                        s.iPal  = 208;
                        s.iHP   = 6;
			break;
		case	CSprite.TYPE_SAVEPOINT:
                        // Save points put bit 16 on their cell, which the map draws as a red dot.
                        recordSprite(s.iX/24>>3, s.iY/24/6, block, 16);
     			s.iPal  = 240; s.iState =1;
			break;
                case     CSprite.TYPE_WINE:
                        s.iPal = 240; s.iHP = 2; break;
                case     CSprite.TYPE_CIGARETTE:
                        s.iPal = 240; s.iHP = 1; break;
                case     CSprite.TYPE_WIRE:
                case     CSprite.TYPE_BOX:
                        s.iPal = (short)(type ==CSprite.TYPE_WIRE?0:208);
                        newBox(t);
			break;
                case    CSprite.TYPE_CLOTH:
                        s.iPal = 96; s.iHP = 3;
                        break;
                case    CSprite.TYPE_HEART:
                case    CSprite.TYPE_BULLET:
                       s.iPal = 224;
		     break;
            }
    }

    // The sprites are done; the remaining bytes of the block record follow the last sprite.
    setProc(90);

    // Entry points: a count byte followed by x, y short pairs.
    iBlockEntryCount = wholeSprites[iBlockSprite[block] + off++];
    iBlockEntryPos = null;

    iBlockEntryPos = new short[ iBlockEntryCount*2 ];

    for  (int t = 0; t <iBlockEntryCount*2; t+=2) {
         iBlockEntryPos[t] = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);
         iBlockEntryPos[t+1] = CGame.readShort(wholeSprites[iBlockSprite[block] + off++], wholeSprites[iBlockSprite[block] + off++]);
    }

    // Colour swaps: a count byte followed by pairs of bytes; iColorSwap holds 8 bytes, so at most
    // 4 pairs fit.
    iColorSwapCount = wholeSprites[iBlockSprite[block] + off++];
    for  (int t = 0; t <iColorSwapCount*2; t++)
         iColorSwap[t] = wholeSprites[iBlockSprite[block] + off++];


    setProc(100);
    // Returns to the state that was current before the loading screen.
    CGame.popState();
    }

    /**
     * ORs a marker bit into a block-relative cell, but only if the cell already has attributes, so
     * markers land only in blocks whose outline has been drawn. Bits used: 4 for a door, 8 for an
     * opened or unlocked door, 16 for a save point.
     */
    public static final void recordSprite(int x, int y, int block, int flag)
    {
        int offset = iBlockY[block]*iGMapWidth + iBlockX[block];

        if (iGMapAttr[offset + y *iGMapWidth + x] != 0)
	   iGMapAttr[offset + y *iGMapWidth + x] |= flag;
    }

    /**
     * Moves the player to a neighbouring block when it stands on an exit tile and is holding, or
     * has just pressed, the matching direction. The tile is sampled 12 pixels right of and 12
     * pixels above the player's position, and only the high nibbles TILE_UP to TILE_RIGHT count.
     * The target point is built in world pixels (a cell is 192 by 144) just past the block edge,
     * looked up with searchBlock, then converted back to the new block's local pixels; false means
     * the player did not move.
     */
    final boolean changeBlock()
    {
        int t = (iMapType[iMap[(iPlayer.iY-12)/24 * iMapWidth + (iPlayer.iX+12)/24]]&0xf0);

        int x = iBlockX[iCurrentBlock]*192;
        int y = iBlockY[iCurrentBlock]*144;
        if ((t < TILE_UP) || (t > TILE_RIGHT)) return false;
        switch (t) {
        case CGame.TILE_UP:
            if ((!iDelayedInput[KUP] && (iPressedKey != KUP)) || (iPlayer.iHeight <= 24))
                return false;
            x += iPlayer.iX;
            // Targets lie 25 px above the top, 47 px below the bottom, 48 px left of the left
            // edge, or 24 px past the right edge; the other coordinate keeps the player's
            // position.
            y -= 25;
            break;

        case CGame.TILE_DOWN:
            if (!iDelayedInput[KDOWN] && (iPressedKey != KDOWN))
                return false;
            x += iPlayer.iX;
            y += (iMapHeightP + 47);
	    iPlayer.setFrames(CSprite.MOTION_STAND);
    	    break;

        case CGame.TILE_LEFT:
            if (!iDelayedInput[KLEFT] && (iPressedKey != KLEFT))
                return false;

            y += iPlayer.iY;
            x -= 48;
            break;

        case CGame.TILE_RIGHT:
            if (!iDelayedInput[KRIGHT] && (iPressedKey != KRIGHT))
                return false;

            y += iPlayer.iY;
            // Example: for a block at cell (2, 1) that is 2 cells (384 px) wide, x becomes 2*192 +
            // 384 + 24 = 792, which is tile 33, inside cell 4.
            x += (iMapWidthP+24);
	    break;
        }
        // Motion is reset before switching block.
        iPlayer.setMotionArg(0,0,0);
        t = searchBlock(x/24, y/24);
        if (t >=0)
        {
            setCurrentBlock(t);
            iPlayer.iX = (short) (x - iBlockX[iCurrentBlock]*192);
            iPlayer.iY = (short) (y - iBlockY[iCurrentBlock]*144);
	    iPlayer.getRect();

            return true;
        } else  return false;
    }

    /**
     * Little-endian 32-bit read; each byte is masked into place.
     */
    static final int readInt(InputStream i) throws IOException
    {

	return	(i.read() & 0xff)       |
		((i.read() << 8) & 0xff00)   |
		((i.read() << 16) & 0xff0000) |
                ((i.read() << 24) & 0xff000000);

    }

    /**
     * Little-endian 16-bit read; at the end of the stream both reads return -1, which yields
     * (short) 0xffff = -1.
     */
    static final short readShort(InputStream i) throws IOException
    {
        return (short) ((i.read() & 0xff) | ((i.read() << 8) & 0xff00));
    }

    /**
     * The same little-endian join from two bytes: a = 0x34 and b = 0x12 give 0x1234.
     */
    static final short readShort(byte a, byte b) {
        return (short) ((a & 0xff) | ((b << 8) & 0xff00));
    }

    /**
     * Expands packed 4-bit pixels, low nibble first, into one byte per pixel. A pal of 0xff keeps
     * the raw nibble; otherwise the palette base is added. Example: byte 0x5A with pal 32 gives
     * pixels 42 and 37. w is expected to be even, since each byte fills two columns.
     */
    static final void loadImageData(InputStream i, int w, int h, int pal, byte buffer[], int off) throws IOException
    {
        if (pal == 0xff) {
            for (int j = 0; j < h; j++)
                for (int k = 0; k < w; k +=2) {
                    short tmp = (short) i.read();
                    buffer[off + j * w + k]   = (byte)  (tmp & 0xf);
                    buffer[off + j * w + k+1] = (byte) ((tmp >> 4) &0xf);
                }

        } else
        for (int j = 0; j < h; j++)
            for (int k = 0; k < w; k+=2)
            {
                short word0 = (short) i.read();
                buffer[off + j * w + k]   = (byte)(pal + (word0 & 0xf));
                buffer[off + j * w + k + 1] = (byte)(pal + ((word0 >> 4) & 0xf));
            }

    }

    /**
     * Same layout, but each pixel is resolved straight to a 16-bit colour through iPalette; a pal
     * of 0xff means one byte per pixel indexing all 256 colours instead.
     */
    static final void loadImageData(InputStream i, int w, int h, int pal, short buffer[], int off) throws IOException
    {
	if (pal == 0xff) {
            for (int j = 0; j < w * h; j++)
                buffer[off + j] = iPalette[i.read()];

        } else
        for (int j = 0; j < h; j++)
            for (int k = 0; k < w; k+=2)
            {
                short e = (short) i.read();
                buffer[off + j * w + k]     = iPalette[pal + (e & 0xf)];
                buffer[off + j * w + (k+1)] = iPalette[pal + ((e >> 4) & 0xf) ];
            }

    }

    /**
     * Save-point mark: a red disc a quarter of a cell wide in the cell's bottom-right corner; at
     * zoom 8 it is 2 px wide at offset 5.
     */
    private final void drawGMapSave(Graphics g, int x, int y)
    {
        g.setColor(0xff0000);
        g.fillArc(x + gmapZoomFac - (gmapZoomFac >> 2)-1,
                  y + gmapZoomFac - (gmapZoomFac >> 2)-1,
		  gmapZoomFac >> 2,
		  gmapZoomFac >> 2,
		  0, 360);
    }

    private final void drawGMapFrameHorizontal(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x+gmapZoomFac, y);
    }

    private final void drawGMapFrameVertical(Graphics g, int x, int y)
    {
        g.drawLine(x, y, x, y + gmapZoomFac);
    }

    /**
     * Exit edge: two quarter-cell squares at the two ends of the side, leaving the middle half
     * open; at zoom 4 the squares are 1 px wide at offsets 0 and 3.
     */
    private final void drawGMapExitHorizontal(Graphics g, int x, int y)
    {
        g.fillRect(x, y - 1, gmapZoomFac >> 2, gmapZoomFac >> 2);
        g.fillRect(x + ((gmapZoomFac >> 2) * 3), y - 1, gmapZoomFac >> 2, gmapZoomFac >> 2);
    }

    /**
     * Vertical form of the same split edge, for left and right exits.
     */
    private final void drawGMapExitVertical(Graphics g, int x, int y)
    {
        g.fillRect(x - 1, y, gmapZoomFac >> 2, gmapZoomFac >> 2);
        g.fillRect(x - 1, y + ((gmapZoomFac >> 2) * 3), gmapZoomFac >> 2, gmapZoomFac >> 2);
    }


    /**
     * The scroll arrows are fixed shapes for the 176 by 208 screen; paint draws each one only
     * while the map can still scroll that way.
     */
    private final void drawGMapUpArrow(Graphics g)
    {
        g.drawLine(88, 0, 78, 7);
        g.drawLine(78, 7, 84, 7);
        g.drawLine(84, 7, 84, 12);
        g.drawLine(84, 12, 92, 12);
        g.drawLine(92, 12, 92, 7);
        g.drawLine(92, 7, 98, 7);
        g.drawLine(98, 7, 88, 0);
    }

    private final void drawGMapDownArrow(Graphics g)
    {
        g.drawLine(88, 208, 78, 201);
        g.drawLine(78, 201, 84, 201);
        g.drawLine(84, 201, 84, 196);
        g.drawLine(84, 196, 92, 196);
        g.drawLine(92, 196, 92, 201);
        g.drawLine(92, 201, 98, 201);
        g.drawLine(98, 201, 88, 208);
    }

    private final void drawGMapLeftArrow(Graphics g)
    {
        g.drawLine(0, 104, 7, 94);
        g.drawLine(7, 94, 7, 100);
        g.drawLine(7, 100, 12, 100);
        g.drawLine(12, 100, 12, 108);
        g.drawLine(12, 108, 7, 108);
        g.drawLine(7, 108, 7, 114);
        g.drawLine(7, 114, 0, 104);
    }


    private final void drawGMapRightArrow(Graphics g)
    {
        g.drawLine(176, 104, 169, 94);
        g.drawLine(169, 94, 169, 100);
        g.drawLine(169, 100, 164, 100);
        g.drawLine(164, 100, 164, 108);
        g.drawLine(164, 108, 169, 108);
        g.drawLine(169, 108, 169, 114);
        g.drawLine(169, 114, 176, 104);
    }


    /**
     * Map scale in pixels per cell, cycled through 4, 8, 12 and 16 by the A key in state 9, which
     * also recomputes the visible cell counts.
     */
    static int gmapZoomFac = 4;
    static int showGmapW = 44;
    static int showGmapH = 33;
    /**
     * Bottom limit for the map grid lines (40 + 6*24 = 184) and the page size for help scrolling.
     */
    static final int LINE_PER_SCREEN = 6;
    /**
     * Draws the current block with the camera at (iMapX, iMapY), below the 40-pixel top bar. The
     * camera's tile gives the first tile and its remainder the negative sub-tile shift; 9 by 7
     * tiles cover the 176 by 144 view with room for the shift. Example: iMapX 50 starts at tile
     * column 2, shifted 2 px left.
     */
    private static final void drawScreen(DirectGraphics g)
    {
        int offsetX = iMapX/24, offsetY = iMapY/24;
        int x = -iMapX%24, y = -iMapY%24 +40;

        for (int j = 0; j < 24*7; j += 24) {
            int p = offsetY * iMapWidth + offsetX;
             for (int i = 0; i < 24*9; i += 24) {
                // Guards against reading past the end of iMap near the bottom of the block.
                if(p < iMap.length ) {
		      int i1 = iMap[p] *576;
                      g.drawPixels(iMapImageBuffer, false, i1, 24, i +x, j+y, 24, 24, 0, DirectGraphics.TYPE_USHORT_444_RGB);
        	}
		p++;
	     }
             offsetY++;
        }

        // Slots are painted from the highest down to 0, so the player in slot 0 ends up on top.
        for (int k1 = iBlockSpriteCount ; k1 >= 0; k1--) {
	    iSpriteSlot[k1].paint(g);
	}

        // The special item blinks: it is drawn when iGameTime & 3 is 2 or 3, so two frames on and
        // two off.
        if (CSprite.iSpecItem != null) {
           if ((iGameTime & 3) > 1 )
              CSprite.iSpecItem.paint(g);
	}
    }

    /**
     * Draws the world map with (x, y) as the cell at the view's top-left; -1 lets the view show a
     * margin before the first row or column. Cells come from iGMapAttr and iGMapExitAttr, clipped
     * to the map size, and then the mission targets and the player's cell blink over them.
     */
    private final void drawGMap(Graphics g, int x, int y)
    {
        int color = BLACK;
        drawFrame(g);
        g.setColor(COLOR_FRAME);
        // Grid lines every gmapZoomFac pixels across the map area.
        for (int j = (40+gmapZoomFac); j < 40+LINE_PER_SCREEN*24; j += gmapZoomFac)
            g.drawLine(0, j, 176, j);
        for (int j = gmapZoomFac; j < 176; j += gmapZoomFac)
            g.drawLine(j, 41, j, 182);
        // Last visible column and row: the view width past x, or the map edge if that is closer.
        int w = (iGMapWidth - x >= showGmapW)?x+showGmapW:iGMapWidth;
        int h = (iGMapHeight - y >= showGmapH)?y+showGmapH:iGMapHeight;
        for (int j = y; j < h; j++)
            for (int i = x; i < w; i++) {
                int bx = (i - x)*gmapZoomFac;
                int by = 40 + (j - y)*gmapZoomFac;
                if ((j < 0) || (i < 0))
                    continue;
                byte attr = iGMapAttr[j *iGMapWidth + i];
                if (attr != 0)
                {
                    // Bit 1 is a cell of a visited block, drawn grey; bit 2 is a cell the player
                    // has stood in, drawn green, and green wins when both are set.
                    if ( (attr & 1) != 0)
                        color = 0x808080;
                    if ( (attr & 2) != 0)
                        color = 0x109010;
                    g.setColor(color);
                    g.fillRect(bx, by, gmapZoomFac, gmapZoomFac);
                    // Door marker: red by default and blue when bit 8 is set; the diagonal is
                    // drawn unless bit 0x20 is set.
                    if ((attr & 4) != 0)
                    {
                        g.setColor(0xFF0000);

                        if ((attr & 8) != 0)
                            g.setColor(0x0000FF);
			if ((attr & 0x20) == 0)
                        	g.drawLine(bx + (gmapZoomFac>>2),
                                	   by + (gmapZoomFac>>2), bx + (gmapZoomFac>>1),
                                	   by + (gmapZoomFac>>2)*3);

                        g.drawRect(bx + (gmapZoomFac>>2), by + (gmapZoomFac>>2),  gmapZoomFac>>2, gmapZoomFac>>1);
                    }
                    if ((attr & 0x10) != 0)
                        drawGMapSave(g, bx, by);
                    g.setColor(0x00FF00);
                    // Outline bits draw green walls; exit bits draw the split edges of
                    // drawGMapExit*.
                    int exitAttr = iGMapExitAttr[j *iGMapWidth + i];
                    if ((exitAttr & 0x80) != 0)
                        drawGMapFrameHorizontal(g, bx,  by);
                    if ((exitAttr & 0x40) != 0)
                        drawGMapFrameHorizontal(g, bx,   by + gmapZoomFac);
                    if ((exitAttr & 0x20) != 0)
                        drawGMapFrameVertical(g,   bx,   by);
                    if ((exitAttr & 0x10) != 0)
                        drawGMapFrameVertical(g,   bx + gmapZoomFac,      by);
                    if ((exitAttr & 0x08) != 0)
                        drawGMapExitHorizontal(g,  bx, by);
                    if ((exitAttr & 0x04) != 0)
                        drawGMapExitHorizontal(g,  bx, by + gmapZoomFac);
                    if ((exitAttr & 0x02) != 0)
                        drawGMapExitVertical(g,    bx, by);
                    if ((exitAttr & 0x01) != 0)
                        drawGMapExitVertical(g,    bx + gmapZoomFac, by);
                } // end if (show)
            } // end for (i)

        // With the view at the left margin, a legend is drawn in the bottom-left of the map area.
        if (x == -1) {
    	  g.setColor(0xff0000);
  	  g.drawRect(88, 139, 4, 8);
  	  g.drawLine(88, 139, 92, 147);
  	  g.fillArc(2, 171, 4, 4, 0, 360);

  	  g.setColor(0x0000FF);
  	  g.drawRect(89, 155, 4, 8);
  	  g.drawLine(89, 155, 93, 163);
  	  g.drawRect(89, 171, 4, 8);

  	  g.setColor(0x808080);
  	  g.drawString("当前位置", 10, 139, 0);
  	  g.drawString("任务点位置", 10, 155, 0);
  	  g.drawString("保存位置", 10, 171, 0);

  	  g.drawString("没有钥匙的门", 96, 139, 0);
  	  g.drawString("已有钥匙的门", 96, 155, 0);
  	  g.drawString("已打开的门", 96, 171, 0);


        }

    	// Blink ramp from the low four bits of iGameTime: 0 draws nothing this frame, 1 to 14 draw
    	// brighter and brighter red (color_rand << 20), and 15 draws black. Example: iGameTime 37
    	// gives 5, which is colour 0x500000.
    	byte color_rand = (byte)(iGameTime &0x0f);
    	if (color_rand != 0) {
        	g.setColor(color_rand << 20);
		// Targets are walked from last to first; while mission 0 is current, a target with a
		// nonzero hint byte is skipped. The first four targets use red plus green, a yellow ramp,
		// and later ones use red only.
		for (int j = iMissionTPC[iCurrentMission]-1; j >= 0; j--)
		{
			if ((iMissionHint[j] !=0) && (iCurrentMission == 0))
                        		continue;

        		if (color_rand != 0x0f) {
            			if (j > 3)
            				g.setColor(color_rand << 20);
            			else
            				g.setColor((color_rand << 20) + (color_rand << 12));
        		}
        		else    g.setColor(BLACK);

		    	int p = iMissionTargetPos[iCurrentMission]+ j*2;
		    	// Targets are (x,y) cell pairs in iMissionData starting at iMissionTargetPos.
		    	int bx = iMissionData[p]-x, by = iMissionData[p+1] -y;
		    	if ((bx >= 0) && (bx < showGmapW) && (by >= 0) && (by < showGmapH))
			    	g.fillRect(bx * gmapZoomFac+1, 40 + by * gmapZoomFac+1,
                    gmapZoomFac - 1, gmapZoomFac - 1);
    	   }
    	   if (x == -1) g.fillRect(2, 155, 4, 4);


    	   // The player's cell blinks in a blue ramp; its position is the block's cell plus the
    	   // player's pixel position divided by the cell size.
    	   g.setColor(color_rand << 4);
    	   int bx = iBlockX[iCurrentBlock] + iPlayer.iX/192;
    	   int by = iBlockY[iCurrentBlock] + iPlayer.iY/144;
    	   g.fillRect((bx - x)*gmapZoomFac+1, 40 +(by-y) * gmapZoomFac+1, gmapZoomFac - 1, gmapZoomFac - 1);
    	   if (x == -1) g.fillRect(3, 139, 4, 4);
	}
    }

    /**
     * Draws splash screen number: 0 to 2 are the packed logos from loadLogos, centred on a white
     * screen, and 3 is the title image with a start prompt.
     */
    public static final void drawLogo(Graphics g, int number)
    {
        g.setColor(number == 3?BLACK:WHITE);
	DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        switch(number) {
        case 0 :
	case 1 :
	case 2 : {
            g.setColor(WHITE);
            int off = CSprite.iImageInfoOffset[number];
            int h = CSprite.iImageInfo[number * 6 + 1] & 0xff;
            int w = CSprite.iImageInfo[number * 6] & 0xff;
            g.fillRect(0, 0, 176, 208);
            short data [] = new short[h*w];
	    int pal = CSprite.iImageInfo[number*6+2] & 0xff;

            // Each buffer byte holds two pixels: the low nibble is the even pixel and the high
            // nibble the odd one, both offset by the logo's palette byte.
            for (int j = 0; j < w*h; j+=2) {
                data[j+1] = iPalette[ pal + ((CGame.iImageBuffer[off+(j>>1)] >> 4) & 0xf)];
                data[j]   = iPalette[ pal + (CGame.iImageBuffer[off+(j>>1)] & 0xf)];
            }

            // 4444 ARGB uses the full alpha that init set with 0xf000.
            dg.drawPixels(data, false, 0, w, (176 - w) >> 1, (208 - h) >> 1, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            break;
        }
	case 3:
            g.setColor(BLACK);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(iCookie[iCookieTitle],
			     0, 40,
        		    0);
	    // The prompt is left out while the title menu (state 5) is showing.
	    if (iGameState != 5) {
               CGame.drawBox(g, 50, 188, 76, 16, BLACK, COLOR_FRAME);
               g.setColor(COLOR_TEXT);
               CGame.drawText(g, 52, 190, "按任意键开始", 76, 16, false);
	    }
	}
    }

    /**
     * Pixel to tile: divides by 24.
     */
    public static final int getMapTypeXY(int x, int y)
    {
        return getMapType(x / 24, y / 24 );
    }

    /**
     * Tiles outside the block read as type 0, so callers can probe beyond the edges.
     */
    public static final int getMapType(int x, int y)
    {
        if ((x < 0) || (x >= iMapWidth) || (y < 0) || (y >= iMapHeight))   return 0;
        else  return iMapType[ iMap[y * iMapWidth + x] ];
    }

    /**
     * Advances tmpi only while tmpi + LINE_PER_SCREEN is below the line count, so the last page
     * stays full.
     */
    private final void helpNextLine(String s[])
    {
         if (tmpi + LINE_PER_SCREEN < s.length)
             tmpi++;
    }

    private final void helpPrevLine(String s[])
    {
         if (tmpi > 0)
             tmpi--;
    }

    // 0: up  1: down  2: left  3: right  4: threaten  5: shoot  6:A  7:B
    public static final int KUP = 0, KDOWN = 1, KLEFT = 2, KRIGHT = 3, KTHREAT = 4, KSHOOT= 5,
                            KA = 6, KB = 7, KSL = 8, KSR = 9, KSTAR =10, KMAP = 11, KNUM5=12,
			    GAMESTATE_MESSAGE = 12, GAMESTATE_SEL = 23,
			    GAMESTATE_SAVE = 24, GAMESTATE_RMSG = 25;

    /**
     * The low nibble holds pass bits by direction and the high nibble exit and special tile codes,
     * compared after & 0xf0; changeBlock relies on TILE_UP to TILE_RIGHT being the consecutive
     * values 0x10 to 0x40.
     */
    static  final int  TILE_UPASS = 0x01, TILE_DPASS = 0x02, TILE_LPASS = 0x04,
                       TILE_RPASS = 0x08, TILE_LRPASS = 0x0c, TILE_UDPASS = 0x03, TILE_PASS = 0x0f,
                       TILE_UP = 0x10, TILE_DOWN = 0x20, TILE_LEFT = 0x30, TILE_RIGHT = 0x40,
		       TILE_UPHOLD=0x50, TILE_STAIR = 0x60;

    /**
     * 24-bit RGB colours for Graphics.setColor.
     */
    static  final int WHITE = 0xffffff, BLACK = 0x0, COLOR_FRAME=0x4e1d08, COLOR_TEXT=0xfdb760, COLOR_LINE=0x9f4511;

    /**
     * Maps device key codes to the game's key indexes: negative codes are the navigation and soft
     * keys, and digits, '*' and '#' arrive as their character codes. Anything else gives -1 and is
     * ignored.
     */
    final int key2code(int keyCode)
    {
        switch (keyCode)
        {
            case -1:
            case 50: // '2'
                return KUP;

            case -2:
            case 56: // '8'
                return KDOWN;

            case -3:
            case 52: // '4'
                return KLEFT;

            case -4:
            case 54: // '6'
                return KRIGHT;

            case -5:
            case 49: // '1'
                return KSHOOT;

            case -7:
                return KB;

            case -6:
                return KA;

            case '#':
                return KMAP;
            case '*':
                return KSTAR;
            case '3':
                return KTHREAT;
            case '5':
                return KNUM5;
            case '7':
                return KSL;
            case '9':
                return KSR;

        }
        return -1;
    }

    /**
     * Records a press in three ways. lockKey becomes iPressedKey at the start of the next paint,
     * for one frame only; iDelayedInput stays set until a frame has seen the release; iKeyState
     * tracks the key while it is held.
     */
    protected void keyPressed(int keyCode) {
        int scode = key2code(keyCode);
        if (scode != -1) {
	    lockKey = scode;
            iDelayedInput[scode] = true;
	    iKeyState[scode] = true;
        }
    }

    /**
     * Called at the end of every frame: clears the one-frame press and any latched input whose key
     * was released during the frame, so a tap shorter than a frame still counts once. Only codes 0
     * to 11 are cleared here.
     */
    static void releaseDelayedButtons()
    {
        if (iPressedKey != -1) {
            iPressedKey = -1;
	    lockKey = -1;
	}
        for (int j = 0; j < 12; j++)
        {
            if (iDelayedRelease[j])
            {
                iDelayedRelease[j] = false;
                iDelayedInput[j] = false;
            }
        }
    }

    /**
     * Only marks the release; releaseDelayedButtons clears iDelayedInput, so the current frame
     * still sees the press.
     */
    protected void keyReleased(int keyCode) {
        int scode = key2code(keyCode);

        if (scode != -1) {
            iDelayedRelease[scode] = true;
 	    iKeyState[scode] = false;
        }
    }

    /**
     * Writes five records in a fixed order: 1 the header fields, 2 iFlags, 3 the visited bits and
     * 4 the outline bits of every block cell, and 5 the mission hints. A new store gets them
     * through addRecord, which numbers them 1 to 5 in call order; an existing store is overwritten
     * with setRecord, so loadGame can read them back by id. On any exception the store is closed
     * and the failure message is set instead.
     */
    static final void saveGame()
    {
        RecordStore rs = null;
        boolean created = false;
        try {
            try {
                rs = RecordStore.openRecordStore("act2s", false);
            } catch (RecordStoreNotFoundException e) {
                rs = RecordStore.openRecordStore("act2s", true);
                created = true;
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(bout);
            dout.writeBoolean(bSoundON);
            dout.writeInt(iCurrentBlock);
            dout.writeInt(iCurrentMission);
            dout.writeInt(iBullet);
            dout.writeInt(iSelectedItem);
            dout.writeShort(iPlayer.iX);
            dout.writeShort(iPlayer.iY);
            dout.writeShort(iPlayer.iHP);
            dout.writeInt(iPlayer.iState);
            if (created) rs.addRecord(bout.toByteArray(), 0, bout.size());
            else         rs.setRecord(1, bout.toByteArray(), 0, bout.size());
            dout.close();
            bout.close();

            if (created) rs.addRecord(iFlags, 0, iFlags.length);
            else         rs.setRecord(2, iFlags, 0, iFlags.length);

            // Block cells are stored block by block, row by row; iMapSaveSize is exactly the sum
            // of the block areas, so the buffer fills with no gaps, and loadGame reads the cells
            // back in the same order.
            byte[] buf = new byte[iMapSaveSize];
            int p = 0;
            for (int j = 0; j < iBlockHeight.length; j++)
                for (int y = 0; y < iBlockHeight[j]; y++)
                    for (int x = 0; x < iBlockWidth[j]; x++) {
                        buf[p] = iGMapAttr[(y + iBlockY[j]) * iGMapWidth + iBlockX[j] + x];
                        p++;
                    }
            if (created) rs.addRecord(buf, 0, buf.length);
            else         rs.setRecord(3, buf, 0, buf.length);

            p = 0;
            for (int j = 0; j < iBlockHeight.length; j++)
                for (int y = 0; y < iBlockHeight[j]; y++)
                    for (int x = 0; x < iBlockWidth[j]; x++) {
                        buf[p] = iGMapExitAttr[(y + iBlockY[j]) * iGMapWidth + iBlockX[j] + x];
                        p++;
                    }
            if (created) rs.addRecord(buf, 0, buf.length);
            else         rs.setRecord(4, buf, 0, buf.length);

            if (created) rs.addRecord(iMissionHint, 0, iMissionHint.length);
            else         rs.setRecord(5, iMissionHint, 0, iMissionHint.length);

            rs.closeRecordStore();
            rs = null;
            // Enables the continue entry of the title menu.
            if (!beSaved) beSaved = true;
            iMessageString = "保存完毕";
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e1) {}
            }
            iMessageString = "保存失败";
        }
    }

    /**
     * Reads back the records that saveGame wrote, in the same order and with the same field types,
     * and returns false on any failure, which can leave some fields already replaced. It needs
     * iPlayer and the arrays from initGameData, which the title menu calls just before.
     */
    static final boolean loadGame()
    {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("act2s", false);
            byte[] record = rs.getRecord(1);
            ByteArrayInputStream bin = new ByteArrayInputStream(record);
            DataInputStream din = new DataInputStream(bin);
            bSoundON = din.readBoolean();
            iCurrentBlock = din.readInt();
            iCurrentMission = din.readInt();
            iBullet = din.readInt();
            iSelectedItem = din.readInt();
            iPlayer.iX = din.readShort();
            iPlayer.iY = din.readShort();
            iPlayer.iHP = din.readShort();
            iPlayer.iState = din.readInt();
            din.close();
            bin.close();

            // Copies record 2 into the existing iFlags array, so the record has to fit that array.
            rs.getRecord(2, iFlags, 0);

            byte[] buf = new byte[iMapSaveSize];
            rs.getRecord(3, buf, 0);
            int p = 0;
            for (int j = 0; j < iBlockHeight.length; j++)
                for (int y = 0; y < iBlockHeight[j]; y++)
                    for (int x = 0; x < iBlockWidth[j]; x++) {
                        iGMapAttr[(y + iBlockY[j]) * iGMapWidth + iBlockX[j] + x] = buf[p];
                        p++;
                    }

            rs.getRecord(4, buf, 0);
            p = 0;
            for (int j = 0; j < iBlockHeight.length; j++)
                for (int y = 0; y < iBlockHeight[j]; y++)
                    for (int x = 0; x < iBlockWidth[j]; x++) {
                        iGMapExitAttr[(y + iBlockY[j]) * iGMapWidth + iBlockX[j] + x] = buf[p];
                        p++;
                    }

            // The hints array is replaced by the stored copy.
            iMissionHint = rs.getRecord(5);
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e1) {}
            }
            return false;
        }
    }

    /**
     * Door names are (offset, length) pairs in the string pool, two shorts per door.
     */
    static final String getDoorName(int idx)
    {
        return getString(iDoorNamePtr, idx << 1);
    }

    static final String charsToString(char[] cs, int off, int len)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(cs, off, len);
        return sb.toString();
    }

    /**
     * ptr[idx] is the offset and ptr[idx + 1] the length in iStringPool.
     */
    static final String getString(short[] ptr, int idx)
    {
        return charsToString(iStringPool, ptr[idx], ptr[idx + 1]);
    }

    /**
     * Numbers at or past iMissionCount are ignored; otherwise the mission becomes current and its
     * description is cut from the string pool once and cached.
     */
    void setMission(int mission)
    {
        if (mission >= iMissionCount) return;
        CGame.iCurrentMission = mission;
        iMissionDesc = null;
        iMissionDesc = charsToString(iStringPool, iMissionDescPtr[mission << 1],
                                     iMissionDescPtr[(mission << 1) + 1]);
    }

    /**
     * Tests the current mission's condition, whose data starts in iMissionData at
     * iMission[iCurrentMission]. await, set when a message box is dismissed, makes this call
     * return false once and is cleared.
     */
    boolean finishMission()
    {
        if (await != 0) {
            await = 0;
            return false;
        }
        short p = iMission[iCurrentMission];
        switch (iMissionType[iCurrentMission]) {
            case 0:
                // a flag reaches the given value
                return iFlags[iMissionData[p]] == iMissionData[p + 1];
            case 1:
                // the player stands inside the given area of a block
                return (iCurrentBlock == iMissionData[p])
                    && (iPlayer.iX >= iMissionData[p + 1]) && (iPlayer.iY >= iMissionData[p + 2])
                    && (iPlayer.iX < iMissionData[p + 3]) && (iPlayer.iY < iMissionData[p + 4]);
            // Type 2 waits for the last iFlags entry, the same entry the boss skip tests.
            case 2:
                return iFlags[iFlags.length - 1] != 0;
            // Layout for the key list: a count, then that many key ids, each tested at DOOR_OFFSET
            // + id.
            default:
                // all listed keys have been collected
                for (int j = iMissionData[p]; j > 0; j--)
                    if (iFlags[iMissionData[p + j] + DOOR_OFFSET] == 0) return false;
                return true;
        }
    }

    /**
     * Last key pressed, copied into iPressedKey each frame; -1 when there is none.
     */
    public static int  lockKey = -1;
    public static int  iMoodImageOff;
    public static int  iImageBufferIndex;
    /**
     * Camera position in block pixels: the top-left of the 176 by 144 view.
     */
    public static int  iMapX, iMapY;
    public static boolean   bGamePaused;


    static String iMessageString;
    private boolean  iUpdateTitle;
    /**
     * Indexed by key code; keyPressed shows how the two arrays differ.
     */
    static boolean  iDelayedInput[] = new boolean[16], iDelayedRelease[] = new boolean[16];
    /**
     * True once a save exists, either found by init or set by saveGame.
     */
    static boolean  beSaved;
    static int  init_player_block;
    static short  init_player_posx, init_player_posy;
    /**
     * Answer from the selection state 23: 1 for A, 0 for B.
     */
    public static int  iResult;

    /**
     * Set when a message box closes; finishMission skips one check and clears it.
     */
    int  await;
    static int  iCurrentMission;
    short[] iMission;
    static short[] iDoorNamePtr;
    static int  iMapSaveSize;


    String iMissionDesc;
    public static int iGMapWidth, iGMapHeight;
    public static int iPressedKey;
    int iMissionCount;
    short[] iMissionDescPtr;
    byte[]  iMissionType;

    static boolean bAwaked;
    public static short iPalette[];
    /**
     * iBlockEntryPos holds x, y pairs read from the current block.
     */
    static short  iMapImageBuffer[], iBlockEntryPos[];
    static short  iPixelsBuffer[];
    static short  iBGColor;
    /**
     * iGMapAttr bits: 1 cell of a visited block, 2 cell the player stood in, 4 door, 8 opened
     * door, 16 save point. iGMapExitAttr bits: 0x80, 0x40, 0x20 and 0x10 are the top, bottom, left
     * and right walls, and 0x08, 0x04, 0x02 and 0x01 exits on the same sides.
     */
    public static byte iImageBuffer[], iGMapAttr[], iGMapExitAttr[];
    /**
     * iGameTime counts frames and drives blinking; iGameStateStackIndex is the top of
     * iGameStateStack; iAlert counts alert frames down.
     */
    public static int iGameTime, iGameStateStackIndex, iGameState, iAlert, rand;
    /**
     * The index starts at 0 and pushState increments before writing, so no push ever writes entry
     * 0.
     */
    public static int[]  iGameStateStack = new int[16];
    public static char[]      iStringPool;
    static int iBlockSpriteCount, iBlockEntryCount, iBlockMap[], iBlockSprite[];
    static int iMapTileCount;
    /**
     * Current block size in tiles and in pixels.
     */
    public static int iMapWidth, iMapHeight, iMapWidthP, iMapHeightP;
    public static byte    iMap[];
    static byte iMapType[], iBlockX[], iBlockY[], iBlockWidth[], iBlockHeight[], iBlockPalette[];
    public static boolean[]   iKeyState = new boolean[16];
    public static boolean bGameRunning, bUpdateScreen, bSoundON;
    /**
     * Soft-key labels as {left, right}; an empty string leaves that side blank.
     */
    static final String[] BMSG_AFFIRM        = {  "确定", "" };
    static final String[] BMSG_RETURN        = {     "", "返回"};
    static final String[] BMSG_AFFIRM_RETURN = {  "确定", "返回"};
    static final String[] BMSG_AFFIRM_CANCEL = {  "确定", "取消"};
    static final String[] BMSG_CONTINUE 	 = {     "", "继续" };

    /**
     * Draws the left label near the left edge and the right one at x 148, both on the bottom bar,
     * then restores the previous colour.
     */
    static final void drawButtMsg(Graphics g, String name[], int c)
    {
        int old = g.getColor();

        g.setColor(c);
        g.drawString(name[0], 3+1, 192, 0);
        g.drawString(name[1], 172-24, 192, 0);
        g.setColor(old);
    }

    /**
     * iSpriteSlot holds the current block's sprites, with the player in slot 0.
     */
    static CSprite iSpriteSlot[], iPlayer, iBoxSlot[];
    /**
     * tmpx, tmpy, tmpi and tmpj are scratch values reused by whichever state is on top: scroll
     * positions, menu cursors, the map view origin, loading progress or the fade colour.
     */
    static int tmpx, tmpy, tmpi, tmpj, iSpriteImageCount, iCurrentBlock;
    static byte   iColorSwap[] = new byte[8];
    static byte   iColorSwapCount;
    /**
     * iFlags index where the key flags begin: key n is iFlags[7 + n].
     */
    static final short DOOR_OFFSET = 7;
    static byte[] wholeMap, wholeSprites;
    /**
     * Added to a mission door's mission number in wholeDoor.
     */
    static final short MDOOR_OFFSET = 500;
    static short[] wholeDoor;

    /**
     * Shared progress flags and item counters, saved as record 2.
     */
    static byte[]  iFlags;
    /**
     * Index of the item shown in the bottom bar, 0 to 3.
     */
    static int     iSelectedItem;
    static final String[] item_name = { "手枪", "香烟", "啤酒", "军装", "铁丝剪", "炸药", "地图" };
    static final String[] menu_string = { "当前地图", "随身物品", "查看当前任务", "声音设定", "游戏帮助", "退出" };
    static final String[] tmenu_string = { "重新开始", "继续游戏", "声音设定", "游戏帮助", "关于游戏", "退出游戏" };

    /**
     * One byte per target of the first mission.
     */
    static byte []	iMissionHint;
    static byte []	iMissionTPC;
    static short []	iMissionTargetPos;
    static short []	iMissionData;

    static boolean bSetPos;
    public static int iMaxImageSize;
    /**
     * The disguise HUD bar is 25*(iPTime-10)/70 px wide, which reaches its full 25 px at 80.
     */
    static final int MAX_PTIME = 80;
    /**
     * The alert bar is 25*iAlert/80 px wide.
     */
    static final int MAX_ATIME = 80;
    /**
     * Disguise frames left; counted down in paint.
     */
    public static int iPTime;


    /**
     * itemShowTime is how many frames the item bar stays open, itemEffectTime the slide step from
     * 0 to ITEM_EFF_TIME, and itemEffRight says the bar is open or opening.
     */
    static int		itemShowTime, itemEffectTime;
    static final int ITEM_EFF_TIME = 4;
    static boolean	itemEffRight;
    /**
     * Scope view offset from the normal camera, in pixels.
     */
    int scope_offx, scope_offy;



/**
 * One frame of the game: reads this frame's key, then runs and draws the state on top of the state
 * stack. Each case handles input and draws; states change by pushState, by popState, or by writing
 * iGameState directly. The setup states 17, 22, 26, 29 and 31 lay out a text once and replace
 * themselves with their scrolling view state, so popping the view returns to the state below the
 * setup state. releaseDelayedButtons runs at the end unless a case returns early.
 */
protected void paint(Graphics g) {

  // A key pressed since the last frame becomes this frame's iPressedKey; it is cleared again at
  // the end of the frame.
  if (CGame.lockKey != -1) CGame.iPressedKey = CGame.lockKey;

  // Sets the backlight on every frame.
  DeviceControl.setLights(0, 100);
  Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  g.setFont(f);
  // Some states clip to parts of the screen, so each frame starts with the full clip.
  g.setClip(0, 0, 176, 208);
  switch (CGame.iGameState) {
   case 0:
   case 1:
   case 2:
   case 3:
   case 4:
       // Logo sequence: state 0 moves to 1 at once, and states 1 to 3 move on after 15 frames
       // (about 2 s at 140 ms per frame). Each step draws logo iGameState - 1, so state 4 is
       // entered showing the title.
       if ((iGameState == 0) || ((iGameState>0) && (iGameState <4) && (iGameTime > 15))) {
         iGameState++;
	   CGame.drawLogo(g, iGameState-1);
          iGameTime = 0;
       }else
       if ((iGameState == 4) && (iUpdateTitle)) {
   	   // Title state 4 draws the title once and plays the start tune.
   	   CGame.drawLogo(g, 3);
           CGame.playSound(SOUND_BEGIN, 1, 1);
           iUpdateTitle = false;
       }  else 	if (CGame.iPressedKey != -1) {
		// A key at the title pushes the menu; a key during the logos jumps straight to the title.
		if (iGameState == 4) {
			pushState(5);
			CGame.drawLogo(g, 3);
		} else {
         		iGameState = 4;
			CGame.playSound(SOUND_BEGIN, 1, 1);
   			CGame.drawLogo(g, 3);
           		iUpdateTitle = false;
           	}
       }
       break;

   // World map view: arrows show where the view can still scroll, the zoom is shown as
   // (zoom/4).0X, and tmpx, tmpy are the top-left cell, kept at -1 or more.
   case    9:
       drawGMap(g, tmpx,tmpy);
       g.setColor(WHITE);
       g.drawString("地图", 5, 2, 0);
       if (tmpy != -1) drawGMapUpArrow(g);
       if (tmpy < iGMapHeight - showGmapH+1) drawGMapDownArrow(g);
       if (tmpx != -1) drawGMapLeftArrow(g);
       if (tmpx <= iGMapWidth - showGmapW+1) drawGMapRightArrow(g);
       CGame.drawButtMsg(g, BMSG_RETURN, WHITE);
       g.fillRoundRect(16, 194, 12, 4,4,4);
       g.fillRect(6, 196, 8, 2);
       g.fillRect(9, 193, 2, 8);
       g.drawArc(4, 190, 12, 12, 0, 360);

       g.setColor(COLOR_TEXT);
       g.drawString((gmapZoomFac >> 2) + ".0X", 30, 192, 0);

       if (CGame.iPressedKey == KUP) {
           if (tmpy >= 0) tmpy--;
       } else if (CGame.iPressedKey == KDOWN) {
           if (tmpy + showGmapH <= iGMapHeight) tmpy++;
       } else if (CGame.iPressedKey == KLEFT) {
           if (tmpx >= 0) tmpx--;
       } else if (CGame.iPressedKey == KRIGHT) {
           if (tmpx + showGmapW <= iGMapWidth+1) tmpx++;
       } else if (CGame.iPressedKey == KA) {
       	   // A cycles the zoom through 4, 8, 12 and 16 and back to 4, and the visible cell counts
       	   // follow; zoom 8, for example, shows 23 by 18 cells.
       	   gmapZoomFac += 4;
           if (gmapZoomFac >=20) gmapZoomFac = 4;
           showGmapW = 176/gmapZoomFac + 1;
           showGmapH = 144/gmapZoomFac;

       } else if ((CGame.iPressedKey == CGame.KB) || (CGame.iPressedKey == CGame.KMAP)) CGame.popState();
       break;

   // Intro setup: measures the text height into tmpy, draws the frame, then becomes state 30,
   // which scrolls the text.
   case   29:
	 updateTextView = true;

         // tmpx is the scroll offset in pixels, starting at the top.
         tmpx = 0;
         tmpy = CGame.drawText(g, 0, 0, iPreString, 168, 16, true);
         drawFrame(g);
         g.setColor(CGame.WHITE);
         g.drawString("背景", 76, 12, 0);
         CGame.drawButtMsg(g, CGame.BMSG_CONTINUE, CGame.WHITE);
         CGame.iGameState=30;
         break;

   case   11:
       drawTextView(g, iMissionDesc);
       break;

   // New-mission text, set up in the same way and becoming state 11.
   case   26:
	 updateTextView = true;

         tmpx = 0;
         tmpy = CGame.drawText(g, 0, 0, iMissionDesc, 168, 16, true);
         drawFrame(g);
         g.setColor(CGame.WHITE);
         g.drawString("新任务", 70, 12, 0);
         CGame.drawButtMsg(g, CGame.BMSG_CONTINUE, CGame.WHITE);
         CGame.iGameState=11;
         break;

   // Ending text, becoming state 32; paint puts state 33 below it before pushing 31.
   case   31:
	 updateTextView = true;

         tmpx = 0;
         tmpy = CGame.drawText(g, 0, 0, iFinString, 168, 16, true);
         drawFrame(g);
         g.setColor(CGame.WHITE);
         g.drawString("任务全部完成", 52, 12, 0);
         CGame.drawButtMsg(g, CGame.BMSG_CONTINUE, CGame.WHITE);
         CGame.iGameState=32;
         break;

   case   30:
         drawTextView(g, iPreString);
         break;
   // drawTextView pops when B is pressed; if the state below is the statistics state 33, tmpx is
   // reset to 0 so that state computes its totals first.
   case   32:
         drawTextView(g, iFinString);
         if (CGame.iGameState ==33) CGame.tmpx = 0;
	 break;

   // After the statistics, 10 frames darken the screen with a translucent black fill, 10 more show
   // a closing text, and then B returns to the title.
   case	34:
    	 if (CGame.tmpx >10) {
    		DirectUtils.getDirectGraphics(g).setARGBColor(0x04000000);
    		g.fillRect(0, 0, 176, 208);
    		CGame.tmpx --;
        } else if (CGame.tmpx > 0){
        	g.setColor(BLACK);
        	g.fillRect(0, 0, 176, 208);
        	g.setColor(WHITE);
        	g.drawString("待续……", 64, 98, 0);
        	CGame.tmpx--;
	} else {
     		CGame.drawButtMsg(g, CGame.BMSG_RETURN, CGame.WHITE);
  		if (CGame.iPressedKey == CGame.KB) backToTitle();
	}

         break;
   case   28:
         drawTextView(g, iAboutString);
         break;
   case   27:
         drawTextView(g, iHelpString);
         break;
   case   17:
    	 updateTextView = true;
         tmpx = 0;
         tmpy = CGame.drawText(g, 0, 0, iAboutString, 168, 16, true);
         drawFrame(g);
         g.setColor(CGame.WHITE);
         g.drawString("关于", 76, 12, 0);
         CGame.drawButtMsg(g, CGame.BMSG_RETURN, CGame.WHITE);
         CGame.iGameState = 28;
         iUpdateTitle = true;
         break;
   case   22:
	 updateTextView = true;
         tmpx = 0;
         tmpy = CGame.drawText(g, 0, 0, iHelpString, 168, 16, true);
         drawFrame(g);
         g.setColor(CGame.WHITE);
         g.drawString("帮助", 76, 12, 0);
         CGame.drawButtMsg(g, CGame.BMSG_RETURN, CGame.WHITE);
         CGame.iGameState=27;
         iUpdateTitle = true;
         break;
   // Title menu: up and down wrap the cursor, A runs the entry and B pops. Entry 0 starts a new
   // game, 1 continues from the save, 2 opens sound, 3 help (state 22), 4 about (state 17) and 5
   // ends the frame loop.
   case    5:
        if (iUpdateTitle) {
   	    CGame.drawLogo(g, 3);
            iUpdateTitle = false;
        }
        if (CGame.iGameState == 5) {
             if (CGame.iPressedKey == CGame.KUP) {
                 if (tmpi == 0)
                     tmpi = tmenu_string.length - 1;
                 else tmpi--;
             } else if (CGame.iPressedKey == CGame.KDOWN) {
                   if (tmpi == tmenu_string.length - 1)
                       tmpi = 0;
                   else tmpi++;
             } else if (CGame.iPressedKey == CGame.KA) {
               switch(tmpi) {
                   case    5:
    	               CGame.bGameRunning = false;
                        break;
                   case    0:
	               // New game: state 7 goes under the mission text (26) and the intro (29), so the
	               // intro shows first, B leads to the mission text, and then play begins. Stack
	               // after the three pushes: 4, 5, 7, 26, with 29 on top.
	               CGame.initGameData();
  		       setMission(0);
		       setCurrentBlock(CGame.init_player_block);
		       iPlayer.iX = CGame.init_player_posx;
		       iPlayer.iY = CGame.init_player_posy;
		       iPlayer.setFrames(CSprite.MOTION_STAND);
		       pushState(7);
		       pushState(26);
		       pushState(29);
		       break;

                   case    4:
      		       pushState(17);
		       tmpi = 0;
		       return;

                   case    3:
      		       pushState(22);
		       tmpi = 0;
		       return;

                   case    2:
      		       pushState(15);
                       break;

                   case    1:
	               // Continue: rebuilds the base state, then overwrites it from the save; if
	               // loading fails the menu stays up.
	               CGame.initGameData();
	               if (CGame.loadGame()) {
			   setMission(CGame.iCurrentMission);
		   	   setCurrentBlock(CGame.iCurrentBlock);
		   	   iPlayer.setFrames(CSprite.MOTION_STAND);
		   	   // The restored x is snapped down to a multiple of 4, and y is raised by 2 unless
		   	   // its low two bits are 3; e.g. y 100 becomes 102.
		   	   iPlayer.iX &= ~0x03;
		   	   if ((iPlayer.iY &0x03) != 3) iPlayer.iY +=2;
               	   	   pushState(7);
               	       }
       		       break;
               } // end switch tmpi
               } else if (CGame.iPressedKey == CGame.KB) CGame.popState();

            CGame.drawBox(g, 58, 58, 59, 102, BLACK, COLOR_FRAME);
            for (int i = 0; i < tmenu_string.length; i++) {
                if (tmpi == i)
                      CGame.drawBox(g, 60, i*16 + 61, 55, 18, BLACK, COLOR_TEXT);
                // The continue entry is greyed until a save exists, but it can still be chosen.
                if ((i == 1) && (!beSaved)) g.setColor(0x7F7F7F);
      		else     g.setColor(COLOR_TEXT);
                g.drawString(tmenu_string[i], 64, i*16 + 64, 0);
            }
        }

        CGame.drawBox(g, 0, 191, 32, 16, BLACK, COLOR_FRAME);
        CGame.drawButtMsg(g, CGame.BMSG_AFFIRM, CGame.COLOR_TEXT);

        break;

   case   10:
        drawItemView(g);
        break;

   // Gameplay; state 25 also draws a timed message over play, and 35 is the scope view.
   case	 7:
   case  GAMESTATE_RMSG:
   case  35:
       {
        // Death starts the red fade of state 21 from 0xff0000.
        if (iPlayer.iHP<=0) {
	   CGame.tmpj = 0xff0000;
    	   CGame.playSound(SOUND_GAMEOVER, 1, 1);
           CGame.pushState(21);
           return;
        }

        	// On completion, if another mission follows, this pushes its text (26), opens the
        	// finished mission's door on the map, advances the mission and pushes a message on
        	// top, so the message shows before the text. After the last mission, 33 is written
        	// below the ending text (31).
        	if (finishMission()) {
			CGame.playSound(SOUND_MISSIONFINISHED, 1, 1);
            		if (iCurrentMission < iMissionCount-1){
         	    		pushState(26);
		    		// wholeDoor entries are four shorts; i walks the fourth of each, the mission
		    		// code, and i-3, i-2 and i-1 give the block, x and y.
		    		for (int i=3; i <wholeDoor.length;i+=4)
		    			if (iCurrentMission == wholeDoor[i]-MDOOR_OFFSET) {
				   		recordSprite(wholeDoor[i-2]/24>>3, wholeDoor[i-1]/24/6, wholeDoor[i-3], 8);
                    		   		break;
		    			}
                    		setMission(iCurrentMission+1);
                    		CGame.iMessageString = "任务完成！";
                	    	CGame.iUpdateMessage = 1;
                	    	CGame.pushState(CGame.GAMESTATE_MESSAGE);
                        } else {
	    			CGame.iGameState = 33;
	    			CGame.pushState(31);
	    		}
			CGame.releaseDelayedButtons();
                	return;
         	}

            if (CGame.iPressedKey != -1) {
                if (CGame.iGameState == 35) {
                    if (CGame.iPressedKey == CGame.KSTAR)
                        CGame.popState();
                } else {
                    if (CGame.iPressedKey == CGame.KA) {
                        CGame.pushState(8);
     			CGame.tmpi = 0;
 		        break;
                    }
                    // Item switching works only while the bar is fully open: it steps left or
                    // right through items 0 to 3, wrapping and skipping items whose count is 0,
                    // for at most four steps. Any press also opens the bar for 20 frames.
                    if (CGame.iPressedKey == CGame.KSL) {
                            if (CGame.itemEffectTime == CGame.ITEM_EFF_TIME)
                                for (int i1 = 0; i1 < 4; i1++) {
                                     CGame.iSelectedItem--;
                                     if (CGame.iSelectedItem < 0)
                                         CGame.iSelectedItem = 3;
                                     if (CGame.iFlags[CGame.iSelectedItem] <= 0)
                                             continue;
                                     break;
                            }
                            if (CGame.itemEffectTime == 0) CGame.itemEffRight = true;
                            CGame.itemShowTime = 20;

                    } else if (CGame.iPressedKey == CGame.KSR) {
                            if (CGame.itemEffectTime == CGame.ITEM_EFF_TIME)
                                    for (int j = 0; j < 4; j++) {
                                         CGame.iSelectedItem++;
                                         if (CGame.iSelectedItem > 3)
                                             CGame.iSelectedItem = 0;
                                         if (CGame.iFlags[CGame.iSelectedItem] <= 0)
                                             continue;
                                         break;
                                }
                            if (CGame.itemEffectTime == 0) CGame.itemEffRight = true;
                            CGame.itemShowTime = 20;
    		    } else if (CGame.iPressedKey == CGame.KSTAR) {
			CGame.pushState(35);
			scope_offx = scope_offy = 0;
		    } else  if (CGame.iPressedKey == CGame.KMAP) {
                            // Map key: centres the view on the player's cell, keeping the origin
                            // at -1 or more.
                            CGame.tmpx = CGame.iBlockX[CGame.iCurrentBlock] + CGame.iPlayer.iX/192- (showGmapW >> 1);
                            CGame.tmpy = CGame.iBlockY[CGame.iCurrentBlock] + CGame.iPlayer.iY/144 -(showGmapH>>1);
                            if (CGame.tmpx < -1) CGame.tmpx = -1;
                            if (CGame.tmpy < -1) CGame.tmpy = -1;
                            CGame.pushState(9);
                            break;
                            }
                }
	    }
        //---------------------------------------------
        boolean blockChanged =  (CGame.iGameState == 35)?false:changeBlock();

        // The scope view freezes block changes; otherwise changeBlock may load a new block this
        // frame. Updates run only when the block did not change, and after a change the special
        // item is dropped.
        if (!blockChanged) {
            if (CGame.iAlert > 0)
                CGame.iAlert--;


            for (int j1 = 0; j1 <= CGame.iBlockSpriteCount; j1++)  	CGame.iSpriteSlot[j1].update();
	    if (CSprite.iSpecItem != null) CSprite.iSpecItem.update();

        } else {
               CSprite.iSpecItem = null;
        }
        // Marks the player's world cell with bit 2, which drawGMap shows green and the statistics
        // count.
        CGame.iGMapAttr[(CGame.iBlockY[CGame.iCurrentBlock] + CGame.iPlayer.iY/144) * CGame.iGMapWidth + CGame.iBlockX[CGame.iCurrentBlock] + CGame.iPlayer.iX/192 ] |= 2;

        // Camera target: 16 px ahead in the facing direction, then clamped. Example in a block 384
        // px wide: an x up to 72 gives 0, an x from 284 gives 208, and anything between gives x -
        // 72.
        int x = CGame.iPlayer.iX, y = CGame.iPlayer.iY;

            if (CGame.iPlayer.iDirection == 0)
                x += 16;
            else  x -= 16;

              int backx = (x <=72) ? 0: ((x >= CGame.iMapWidthP-(72+28))? (CGame.iMapWidthP-176) :(x-72)) ;
              int backy = (y <=96) ? 0: ((y >= CGame.iMapHeightP-(48))? (CGame.iMapHeightP-144) :(y-95)) ;

          if (CGame.iGameState != 35) {
              // Eases toward the target normally, but jumps right after a block change or at game
              // start.
              if ((!blockChanged)&&(!CGame.bSetPos)) {
                    moveScreen(backx, backy);
              } else {
                    CGame.iMapX = backx;
                    CGame.iMapY = backy;
                    CGame.bSetPos = false;
              }
          } else {
                 // Scope: the held direction moves the offset 4 px per frame, one direction at a
                 // time, within ±SCOPE_X, ±SCOPE_Y and the block's edges.
                 if (iKeyState[KRIGHT]) {
                     if ((scope_offx <SCOPE_X) && (backx +scope_offx <iMapWidthP-176)) scope_offx+=4;
		 } else
		if (iKeyState[KLEFT]){
                     if ((scope_offx >-SCOPE_X) && (backx +scope_offx >3)) scope_offx-=4;
		} else
		if (iKeyState[KUP]) {
                     if ((scope_offy >-SCOPE_Y) && (backy +scope_offy >3)) scope_offy-=4;
                }else
        	if (iKeyState[KDOWN]) {
                     if ((scope_offy <SCOPE_Y) && (backy +scope_offy <iMapHeightP-144)) scope_offy+=4;
                }

            CGame.iMapX = backx + scope_offx;
            CGame.iMapY = backy + scope_offy;


          }
          // Disguise countdown, twice as fast during an alert; the player's palette base returns
          // to 112 at the end and flickers between 80 and 112 during the last 20 frames.
          if (CGame.iPTime > 0) {
                   CGame.iPTime -= ((CGame.iAlert >0) ?2:1);
                   if (CGame.iPTime <=0)  CGame.iPlayer.iPal = 112;
                   else if (CGame.iPTime < 20) {
                       if ((iPTime&3) <2)
                       		CGame.iPlayer.iPal = 80;
                       else  	CGame.iPlayer.iPal = 112;
                    }
          }

        // Draw order: tiles and sprites, then shots, then the top HUD images over the map edge,
        // then the bars.
        drawScreen(DirectUtils.getDirectGraphics(g));
        CSprite.paintShoot(g);

        g.drawImage(iCookie[iCookieBG],
		     0, 0,
        	    0);
        g.drawImage(iCookie[iCookieBG1],
		     0, 16,
        	    0);


        g.setColor(BLACK);
        g.fillRect(0, 38, 176, 2);

        g.setColor(BLACK);
        g.fillRect(0, 182+2, 176, 2);
        g.setColor(COLOR_LINE);
        g.fillRect(0, 182+3, 176, 2);
        if ((CGame.iAlert > 0) && ((CGame.iGameTime &1) == 0))
            g.setColor(0x7F0000);
       	else  g.setColor(COLOR_FRAME);
        g.fillRect(0, 182+4, 176, 22);

        // Draw LIFE
        if (CGame.iPlayer.iHP <= 1) g.setColor(0xff0000);
        else if (CGame.iPlayer.iHP <= 3) g.setColor(0xffff00);
        else                         g.setColor(0x00ff00);
        // Life bar: 3 px per HP, growing up from the bottom of the bar area.
        g.fillRect(27, 20+ (CSprite.PLAYER_MAXHP-CGame.iPlayer.iHP)*3, 5, CGame.iPlayer.iHP*3);
	// Bullet count as two digits taken from one digit strip: clipping to a 9 by 13 window and
	// shifting the strip left by 9 px per digit value shows a single digit. Example: 27 bullets
	// draws the tens strip at x 57 and the units strip at x 21.
	g.setClip(75, 21, 9, 13);
	g.drawImage(iCookie[iCookieNUM],
		     75-9*(CGame.iBullet/10), 21,
        	    0);
	g.setClip(84, 21, 9, 13);
	g.drawImage(iCookie[iCookieNUM],
		     84-9*(CGame.iBullet%10), 21,
        	    0);
	g.setClip(0, 0, 176, 208);

        // draw disguise time
        if (CGame.iPTime >= 10) {
   	    // Disguise bar of 25*(iPTime-10)/70 px; iPTime 45 gives 12 px.
   	    g.drawImage(iCookie[iCookieClothON],
		     132, 28,
        	    0);

            g.setColor(0x00ff00);
            g.fillRect(147, 29, 25 * (iPTime -10)/70, 5);
        }

        // drawALERT
            if (CGame.iAlert > 0) {
                // The alarm icon blinks on odd frames, and the bar shows the alert time left.
                if ((CGame.iGameTime &1) == 1)
           	    g.drawImage(iCookie[iCookieAlarmON],
		     		127, 19,
        	    	    0);
                g.setColor(0xff0000);
                g.fillRect(147, 20, 25 * CGame.iAlert/MAX_ATIME, 5);
            }

         g.setColor(WHITE);
         g.drawString("菜单", 4, 190, 0);
         // Open item bar: the icons slide out over ITEM_EFF_TIME frames, moving 5, 10 and 15 px
         // per step for items 2, 1 and 0; then a frame around the selected item shows for
         // itemShowTime frames before the bar slides back.
         if (CGame.itemEffRight)  {
	        if (CGame.itemShowTime != 0) {
			if (CGame.itemEffectTime < CGame.ITEM_EFF_TIME)
   				CGame.itemEffectTime ++;
    			else   {
    				g.setColor(WHITE);
    				g.drawRoundRect(83 + CGame.iSelectedItem*20, 182+5, 19, 19, 4, 4);
    				CGame.itemShowTime--;
    			}
	        } else  {
		 	CGame.itemEffectTime--;
		 	if (CGame.itemEffectTime == 0) CGame.itemEffRight = false;
		}
		g.drawImage(iCookie[iCookieir],
		     163, 191,
        	    0);
        	// Items 1 to 3 use a different image when their count is 0.
        	if (iFlags[3] >0) g.drawImage(iCookie[iCookiei3],
		     146, 190,
        	    0); else g.drawImage(iCookie[iCookiei3_1],
		     146, 190,
        	    0);
        	if (iFlags[2] >0) g.drawImage(iCookie[iCookiei2],
		     146-5*CGame.itemEffectTime, 190,
        	    0); else g.drawImage(iCookie[iCookiei2_1],
		     146-5*CGame.itemEffectTime, 190,
        	    0);
        	if (iFlags[1] >0) g.drawImage(iCookie[iCookiei1],
		     146-10*CGame.itemEffectTime, 190,
        	    0); else g.drawImage(iCookie[iCookiei1_1],
		     146-10*CGame.itemEffectTime, 190,
        	    0);
        	g.drawImage(iCookie[iCookiei0],
		     146-15*CGame.itemEffectTime, 190,
        	    0);
        	g.drawImage(iCookie[iCookieil],
		     134-15*CGame.itemEffectTime, 191,
        	    0);

         	// The selected item is drawn again so it sits over its neighbours.
         	switch (iSelectedItem) {
        	case 1:		g.drawImage(iCookie[iCookiei1],
		     			146-10*CGame.itemEffectTime, 190,
        	    			0);
        	    break;
        	case 2: 	g.drawImage(iCookie[iCookiei2],
		     			146-5*CGame.itemEffectTime, 190,
        	    			0);
        	    break;
        	case 3: 	g.drawImage(iCookie[iCookiei3],
		     			146, 190,
        	    			0);
        	    break;
        	case 0: 	g.drawImage(iCookie[iCookiei0],
		     			146-15*CGame.itemEffectTime, 190,
        	    			0);
        	    break;
		}

         }  else {
		   	// Closed bar: only the selected item, between the arrows.
		   	g.drawImage(iCookie[iCookieil],
		     	134, 191,
        	    	0);
         		g.drawImage(iCookie[iCookieir],
		     	163, 191,
        	    	0);
         		switch (iSelectedItem) {
        		case 1:		g.drawImage(iCookie[iCookiei1],
		     					146, 190,
        	    					0);
        	    			break;
        		case 2: 	g.drawImage(iCookie[iCookiei2],
		     					146, 190,
        	    					0);
        	    			break;
        		case 3: 	g.drawImage(iCookie[iCookiei3],
		     					146, 190,
        	    					0);
        	    			break;
        		case 0: 	g.drawImage(iCookie[iCookiei0],
		     					146, 190,
        	    					0);
        	    			break;
			}
	}
        // Name tag with the count for the selected item other than item 0, drawn above its icon
        // while the bar is fully open.
        if ((CGame.itemShowTime != 0) && (CGame.iSelectedItem != 0))
           if (CGame.itemEffectTime == CGame.ITEM_EFF_TIME)  {
         	String s = CGame.item_name[CGame.iSelectedItem] + "x" + CGame.iFlags[CGame.iSelectedItem];
		g.setColor(COLOR_FRAME);
      		g.drawRect(93 - (3-CGame.iSelectedItem) * 20, 182-15, 70, 18);
		g.setColor(COLOR_LINE);
		g.fillRect(93 - (3-CGame.iSelectedItem) * 20+1, 182-15+1, 69, 16);
	        g.drawImage(iCookie[iCookiearrow],
		     149 - (3-CGame.iSelectedItem) * 20, 182+2,
        	    		0);
         	g.setColor(WHITE);
        	g.drawString(s, 93 - (3-CGame.iSelectedItem) * 20 +(68 - f.stringWidth(s))/2, 183-14, 0);
             }
        // Timed message over gameplay: pops once drawMessage has counted iUpdateMessage down.
        if ((CGame.iGameState == GAMESTATE_RMSG)) {
            g.setColor(CGame.WHITE);
            drawMessage(g);
            if (CGame.iUpdateMessage <= 0) 	CGame.popState();
         }

        // Scope marks turn red when either offset reaches its limit; the sliders show the offsets
        // scaled to 64 and 48 px.
        if (CGame.iGameState == 35) {
            if ((Math.abs(scope_offx) != SCOPE_X)&&(Math.abs(scope_offy) != SCOPE_Y))
		g.setColor(0xff00);
            else
		g.setColor(0xff0000);
            for (int j = 0; j <2; j++) {
                 g.drawLine(12+j*152, 60, 12+j*152, 76);
                 g.drawLine(12+j*152, 148, 12+j*152, 164);
                 g.drawLine(12, 60+104*j, 12+16, 60+104*j);
                 g.drawLine(12+136, 60+104*j, 12+16+136, 60+104*j);

                 for (int j1 = 12+12; j1 <= 168-16; j1+=8) {
		     g.drawLine(j1, 44, j1, 48);
		     g.drawLine(j1, 44+132*j, j1, 48+132*j);
                 }
                 for (int j1 = 60+4; j1 <= 168-8; j1+=8) {
		     g.drawLine(2, j1, 6, j1);
		     g.drawLine(2+167*j, j1, 6+167*j, j1);
                 }

		 g.fillRect(86 + 64 *scope_offx/SCOPE_X, 41+  134*j, 4, 8);
		 g.fillRect(1 + 166*j, 111 + 48*scope_offy/SCOPE_Y, 8, 4);
             }
          g.drawLine(12+65, 60+52, 12+65+24, 60+52);
          g.drawLine(12+65+12, 60+40, 12+65+12, 60+64);

        }
     } // end case 7 25 35
        break;

   // Game over: the screen fades from red by 0x110000 a frame, 15 frames to black, with the player
   // drawn on top; then A returns to the title and B quits.
   case 21:
    if (CGame.tmpj > 0) {
        CGame.tmpj -= 0x110000;
   	g.setColor(CGame.tmpj);
	g.fillRect(0, 0, 176, 208);

        if (CGame.tmpj > 1)
        iPlayer.paint(DirectUtils.getDirectGraphics(g));
    } else {
    	CGame.drawButtMsg(g, new String[] { "回到标题", "退出" }, CGame.WHITE);
    	g.setColor(0xff0000);
    	g.drawString("任务失败", 64, 102, 0);
    	if (CGame.iPressedKey == CGame.KB) MIDletApp.quitApp();
    	else if (CGame.iPressedKey == CGame.KA) {
    		backToTitle();
    		return;
    	}
    }
    break;

  // Sound settings: left or right toggles sound, and A closes the box.
  case 15:
          if ((iPressedKey == KLEFT)||(iPressedKey == KRIGHT))
              bSoundON = !bSoundON;
          else if (iPressedKey == CGame.KA) CGame.popState();

      int x = 60, y = 94, w = 55, h = 41;
      CGame.drawBox(g, x, y, w, h, BLACK, COLOR_FRAME);
      g.setColor(CGame.COLOR_TEXT);
      g.drawString("声音设定", x + 4, y + 2, 0);

      g.drawLine(x, y + 20, x + w - 1, y + 20);
      g.drawString("开   关", x + 10, y + 26, 0);

      g.drawRect(62 + (bSoundON ? 0 : 25), 118, 25, 16);

      CGame.drawButtMsg(g, BMSG_AFFIRM, WHITE);
      break;
  // Loading bar for setCurrentBlock; tmpj is a percentage, so the bar is 40*tmpj/100 px wide.
  case 16:
      x =78; y = 106; w = 47; h = 21;
      g.setColor(BLACK);
      g.fillRect(x, y, w, h);

      g.setColor(COLOR_TEXT);
      g.drawRect(x, y, w, h);
      g.drawString("读取中", x+6, y+2, 0);
      g.drawRect(x+2, y+14, w-4, 5);
      g.fillRect(x+2+2, y+14+2, 40 *CGame.tmpj/100, 2);
  	break;

  // Message (12): any key closes it and sets await. Selection (23): A answers 1 and B answers 0,
  // and both close it.
  case GAMESTATE_MESSAGE:
  case GAMESTATE_SEL:
         if (CGame.iPressedKey != -1) {
             if (CGame.iGameState == GAMESTATE_MESSAGE) {
                 await = 1;
         	 CGame.popState();
             } else {
                 if (CGame.iPressedKey == CGame.KA) {
                     CGame.iResult = 1;
                     CGame.popState();
                 } else if (CGame.iPressedKey == CGame.KB) {
                        CGame.iResult = 0;
                        CGame.popState();
                 }
             }
         }
        g.setColor(BLACK);
        g.fillRect(0, 182+2, 176, 24);
         g.setColor(WHITE);

         drawMessage(g);
         if (CGame.iGameState == GAMESTATE_MESSAGE) {
      	     CGame.drawButtMsg(g, CGame.BMSG_AFFIRM, WHITE);
         } else {
      	     CGame.drawButtMsg(g, CGame.BMSG_AFFIRM_CANCEL, WHITE);
         }
         break;

    // Saves, then replaces itself with the message state, so the result text shows and any key
    // closes it.
    case GAMESTATE_SAVE:
	CGame.saveGame();
	  CGame.iGameState = CGame.GAMESTATE_MESSAGE;
	  CGame.iUpdateMessage = 1;
        break;

    // In-game menu with the same cursor rules as the title menu. Entries: 0 map centred on the
    // player, 1 items, 2 mission text, 3 sound, 4 help, 5 back to the title.
    case    8:
        drawFrame(g);
        CGame.drawButtMsg(g, CGame.BMSG_AFFIRM_RETURN, WHITE);

        if (CGame.iPressedKey == CGame.KUP) {
             if (tmpi == 0)
                 tmpi = menu_string.length - 1;
             else tmpi--;
        } else if (CGame.iPressedKey == CGame.KDOWN) {
                if (tmpi == menu_string.length - 1)
                    tmpi = 0;
                else tmpi++;
        } else if (CGame.iPressedKey == CGame.KA) {
                switch(tmpi) {
                    case	0:
       		           CGame.tmpx = CGame.iBlockX[CGame.iCurrentBlock] + CGame.iPlayer.iX/192- (showGmapW >> 1);
                           CGame.tmpy = CGame.iBlockY[CGame.iCurrentBlock] + CGame.iPlayer.iY/144 -(showGmapH>>1);
                           if (CGame.tmpx < -1) CGame.tmpx = -1;
                           if (CGame.tmpy < -1) CGame.tmpy = -1;
                           CGame.pushState(9);
                           break;

                    case	1:
       		           CGame.pushState(10);
		    	   tmpx = tmpy = 0;
                           break;

                    // The mission view is set up here directly instead of through state 26, and
                    // the frame returns after clearing the keys.
                    case	2:
    	 		   updateTextView = true;
		    	   tmpx = 0;
        		   tmpy = CGame.drawText(g, 0, 0, iMissionDesc, 168, 16, true);
         		   drawFrame(g);
         		   g.setColor(CGame.WHITE);
         		   g.drawString("当前任务", 64, 12, 0);
         		   CGame.drawButtMsg(g, CGame.BMSG_RETURN, CGame.WHITE);
                           CGame.pushState(11);
                           CGame.releaseDelayedButtons();
	                   return;
	            case      3:
        	           g.setColor(CGame.COLOR_FRAME);
        	           g.fillRect(0, 182+2,176, 24);
                           CGame.pushState(15);
                           break;
                    case 4:
		    	   pushState(22);
		    	   return;

		    case 5:
		           backToTitle();
                        return;
                    }

          } else if (CGame.iPressedKey == CGame.KB) CGame.popState();

        g.setColor(CGame.WHITE);
        g.drawString("主菜单", 70, 12, 0);
        g.setColor(CGame.COLOR_TEXT);

        for (int j = 0; j < menu_string.length; j++) {
             x = f.stringWidth(menu_string[j]);
             // Highlight box: (164 - width) / 2 starts it 6 px left of the centred text, and it is
             // 12 px wider than the text.
             if (CGame.tmpi == j)
                  g.drawRect(164 - x>>1, j * 16 +64, x + 12, 14);

             g.drawString(menu_string[j], (176 - x)>> 1, j * 16 +65, 0);
        }
        break;

     // Completion statistics, computed once when tmpx is 0: keys held count for 40% of the score,
     // blocks entered for 20% and cells walked for 40%, each as an integer share.
     case   33:   // FINAL MESSAGE
	 if (tmpx == 0) {
		item_count = 0;
		for (int i = DOOR_OFFSET; i < iFlags.length -1; i++)
		  	if (iFlags[i] !=0) item_count ++;

		block_count = iBlockHeight.length;

		map_count = 0;
		 // A block counts as entered unless one of its cells has neither bit 2 nor bit 1; the
		 // labelled break leaves that block at its first such cell, so cells after it are not
		 // counted either.
		 for (int j = 0; j < iBlockHeight.length; j++)
            rows:   	for (int y2 = 0; y2 < iBlockHeight[j]; y2++) {
                        	for (int x2 = 0; x2 < iBlockWidth[j]; x2++) {
                        		byte a = iGMapAttr[(y2+iBlockY[j]) * iGMapWidth + iBlockX[j] + x2];
					if ((a&2) != 0) map_count ++;
					else if ((a &1) == 0) { block_count --; break rows;}
                            	}
                        }


		// Example: 5 of 10 keys gives 20, 8 of 10 blocks gives 16 and 30 of 60 cells gives 20, for
		// 56%.
		final_complete = 40 * item_count/(iFlags.length -DOOR_OFFSET-1)
			+20 *block_count/iBlockX.length+
			40 * map_count/iMapSaveSize;
		tmpx =1;
	}else {
        drawFrame(g);
        g.setColor(CGame.COLOR_TEXT);
        g.drawString("完成度统计", 58, 12, 0);
        CGame.drawButtMsg(g, CGame.BMSG_CONTINUE, CGame.WHITE);
        g.drawString("物品： " + item_count+ "/"+(iFlags.length-DOOR_OFFSET-1)  , 44, 72, 0);
        g.drawString("区域： " + block_count+ "/"+iBlockX.length , 44, 92, 0);
        g.drawString("地图： " + map_count+ "/"+iMapSaveSize , 44, 112, 0);
        g.drawString("综合评价： " + final_complete + "%", 36, 132, 0);
        // B starts the closing fade of state 34, lasting 20 frames.
        if (CGame.iPressedKey == CGame.KB) {
        	CGame.tmpx = 20;
        	CGame.iGameState=34;
        }
	}
	break;

   }

   // Clears this frame's key and the released latches; cases that return early skip this.
   CGame.releaseDelayedButtons();
}

    /**
     * Plays a sound only when sound is on and nothing is playing, so a request made during
     * playback is dropped. i indexes iToneSoundBuffer through the SOUND_* constants, loop is
     * passed to play, and b is the data type passed to Sound.init.
     */
    public static void playSound(int i, int loop, int b)
    {
        if (bSoundON && (iSound.getState() != Sound.SOUND_PLAYING)) {
            iSound.init(iToneSoundBuffer[i], b);
            iSound.play(loop);
        }
    }

    /**
     * Loads /s0 and /s1 into the first two sound buffers, using the byte lengths in soundArrayIds;
     * entries 2 to 6 are built into the array. A failed read prints its trace and moves on to the
     * next sound.
     */
    final void initSound() {
        InputStream s = null;

        for (byte i = 0; i < WAVE_NUM; i++) {
            try {
                s = GetResource("/s" + i);

                iToneSoundBuffer[i] = new byte[soundArrayIds[i]];
                s.read(iToneSoundBuffer[i], 0, iToneSoundBuffer[i].length);

                s.close();
                s = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Draws iMessageString into the top bar for iUpdateMessage frames, counting down by one per
     * call; the first drawText call only measures.
     */
    final void drawMessage(Graphics g)
    {
        if ((iUpdateMessage > 0) && (iMessageString != null)) {
            int h = 16;
            drawText(g, 0, 0, iMessageString, 120, h, true);
            int x = 28;
            int y = 4;

            g.setColor(BLACK);
            g.fillRect(0, 0, 176, 40);

            g.setColor(WHITE);
            drawText(g, x, y, iMessageString, 120, h, false);
            iUpdateMessage--;
        }
    }

    /**
     * Saves the current state and switches to the new one; popState returns to the saved state, so
     * states nest, e.g. play, then menu, then map.
     */
    static final void pushState(int state)
    {
        iGameStateStackIndex++;
        iGameStateStack[iGameStateStackIndex] = CGame.iGameState;
        CGame.iGameState = state;
    }

    /**
     * Restores the state saved by the last push.
     */
    static final void popState()
    {
        iGameState = iGameStateStack[iGameStateStackIndex];
        iGameStateStackIndex--;
    }


    /**
     * Filled box with an outline; drawRect covers one pixel more to the right and down than
     * fillRect.
     */
    static final void drawBox(Graphics g, int x, int y, int w, int h, int color1, int color2)
    {
        g.setColor(color1);
        g.fillRect(x, y, w, h);
        g.setColor(color2);
        g.drawRect(x, y, w, h);
    }

    /**
     * Eases the camera toward (x, y) in steps of 16, 8 or 4 px depending on the distance, snapping
     * once within 4. Example: a target 30 px away moves 16, then 8, then 4, then snaps the last 2.
     */
    final void moveScreen(int x, int y)
    {
        if (x > CGame.iMapX + 16)
            CGame.iMapX += 16;
        else if (x > CGame.iMapX + 8)
            CGame.iMapX += 8;
        else if (x > CGame.iMapX + 4)
            CGame.iMapX += 4;
        else if (x < CGame.iMapX - 16)
            CGame.iMapX -= 16;
        else if (x < CGame.iMapX - 8)
            CGame.iMapX -= 8;
        else if (x < CGame.iMapX - 4)
            CGame.iMapX -= 4;
        else            CGame.iMapX = x;

        if (y > CGame.iMapY + 16)       CGame.iMapY += 16;
        else if (y > CGame.iMapY + 8)   CGame.iMapY += 8;
        else if (y > CGame.iMapY + 4)   CGame.iMapY += 4;
        else if (y < CGame.iMapY - 16)  CGame.iMapY -= 16;
        else if (y < CGame.iMapY - 8)   CGame.iMapY -= 8;
        else if (y < CGame.iMapY - 4)   CGame.iMapY -= 4;
        else            CGame.iMapY = y;

    }

    /**
     * Results of the statistics state 33, kept across its frames.
     */
    static int item_count, map_count, block_count, final_complete;

    /**
     * Byte lengths of /s0 and /s1.
     */
    static final int[] soundArrayIds = {2066, 4404};
    /**
     * Only the first two sounds come from resources; the rest are inline data.
     */
    final static byte WAVE_NUM = 2;
    /**
     * Indexes into iToneSoundBuffer.
     */
    final static int SOUND_SHOOT = 0;
    final static int SOUND_ALARM = 1;
    final static int SOUND_GAMEOVER = 2;
    final static int SOUND_BEGIN = 3;
    final static int SOUND_MISSIONFINISHED = 4;
    final static int SOUND_GETITEM = 5;
    final static int SOUND_OPEN = 6;
    static byte [][] iToneSoundBuffer = {new byte[0], new byte[0],
            {2, 74, 58, 97, -99, -123, -75, -107, -67, -39, -107, -56, 4, 0, -59, 40, -53, 106, 36, -62, 12, 51, 69,
            -111, -94},
            {2, 74, 58, 104, -60, -61, 31, 6, -34, -25, 3, 76, -126, -52, 4, 0, 90, -39, 21, 17, -127, 8, 17, -127, 24,
            17, 105, 8, 36, -29, 8, 65, 68, 96, -109, -116, 52, -110, 12, 49, 2, 16, 52, -46, 16, 56, -62, 12, 81, 22,
            16, 97, 22, 16, 98, 78, 48, -124, 20, 70, 4, -32, 65, -124, 96, 65, -124, 96, 65, -124, 96, 86, 4, 32, 114,
            4, 96, 0}, {2, 74, 58, 64, 4, 0, 27, 28, -60, 27, -126, 74, 64, -36, 20, 82, 41, 55, 5, 20, -120, 0},
            {2, 74, 58, 64, 4, 0, 17, 36, -61, -112, 43, 2, 48, 65, 88, 26, -128, 0},
            {2, 74, 58, 64, 4, 0, 23, 36, -59, 19, -126, 76, 69, 69, 88, 106, 43, 34, -64, 0}};
    /**
     * One shared Sound object; playSound reinitialises it with the chosen data each time.
     */
    static Sound iSound = new Sound(0, 1);
    static int iBullet, iUpdateMessage;


    /**
     * Frame for full-screen views: a 40 px top bar, a 24 px bottom bar and black content from 41
     * to 183, with lines along the borders.
     */
    final void drawFrame(Graphics g)
    {
        g.setColor(CGame.COLOR_FRAME);
        g.fillRect(0, 0, 176, 40);
        g.fillRect(0, 184, 176, 24);

        g.setColor(BLACK);
        g.fillRect(0, 41, 176, 143);
        g.setColor(COLOR_LINE);
        g.drawLine(0, 40, 176, 40);
        g.drawLine(0, 183, 176, 183);
    }


    /**
     * Item list: 8 rows starting at tmpx, showing every nonzero iFlags entry. Indexes below 7 are
     * named from item_name and the rest as a door name plus a suffix. The scroll bar is 140 *
     * (tmpx + 8) / total px long, full at the end of the list.
     */
    final void drawItemView(Graphics g)
    {
           drawFrame(g);

           g.setColor(WHITE);
           g.drawString("物品", 76, 12, 0);
           CGame.drawButtMsg(g, CGame.BMSG_RETURN, WHITE);
           int total_items = item_name.length + (iDoorNamePtr.length>>1);
           if (iPressedKey  == CGame.KUP) {
                if (tmpx > 0) tmpx --;
            } else                  if (iPressedKey  == CGame.KDOWN) {
     		  if (tmpx < total_items-8)
              		  tmpx ++;
            } else                  if (iPressedKey  == CGame.KB) {
                  popState();
                  return;
            }

           for (int j = 0; j < 8; j++) {
    		if (iFlags[0+j+tmpx] != 0) {
    		   String name;
               	   if ((0+j+tmpx) >=7)
                 	name = CGame.getDoorName(0+j+tmpx-DOOR_OFFSET)+"钥匙";
               	   else     name = item_name[0+j+tmpx];
               	   g.setColor(COLOR_TEXT);
               	   g.drawString(name, 8, 42 +j*18, 0);
               	   name = null;
               	   name = ""+iFlags[0+j+tmpx];
        	   int n = g.getFont().stringWidth(name);
    		   g.setColor(WHITE);
               	   g.drawString(name, 168 -n, 42 +j*18, 0);
               	}
           }
           g.setColor(COLOR_LINE);
           g.fillRect(172, 42,  3, (0+8+tmpx >=total_items)?140:140*(0+8+tmpx)/total_items);

    }

    /**
     * Scrolling text view: tmpx is the scroll in pixels and tmpy the text height from the setup
     * state. Up and down move 16 px, limited to between 0 and tmpy - 144, and B pops. The text is
     * redrawn only when updateTextView is set, so frames without a change keep the previous
     * drawing. Example: a 400 px text scrolls at most 256 px.
     */
    final void drawTextView(Graphics g, String t)
    {
        if (CGame.iPressedKey == CGame.KUP) {
             if (tmpx > 0) {
            	 tmpx -= 16;
            	 if (tmpx <0) tmpx = 0;
            	 updateTextView = true;
             }
        } else 	            if (CGame.iPressedKey == CGame.KDOWN) {
        	if (CGame.tmpx < tmpy - 144) {
        		CGame.tmpx += 16;
        		if (CGame.tmpx > CGame.tmpy - 144) CGame.tmpx = CGame.tmpy - 144;
            		if (CGame.tmpx <0) CGame.tmpx = 0;
            		updateTextView = true;
            	}
        } else	 if (CGame.iPressedKey == CGame.KB) {
        	CGame.popState();
        	return;
        }

        if (updateTextView) {
    		g.setClip(0, 40, 176, 144);
    		g.setColor(BLACK);
    		g.fillRect(0, 41, 176, 142);
    		g.setColor(COLOR_TEXT);
    		CGame.drawText(g, 3, 42-tmpx, t, 168, 16, false);
    		g.setColor(COLOR_LINE);
		g.fillRect(172, 42, 3, (tmpx +144>=tmpy)?140:140*(tmpx +144)/tmpy);
    		updateTextView = false;
        }
    }

    /**
     * Returns to the title: clears the special item and the visited map, pops until state 4 is on
     * top, and reloads the logos into the image buffer that initGameData reused for sprites.
     */
    void backToTitle()
    {
    	CSprite.iSpecItem = null;
	for (int j=0; j <iGMapAttr.length; j++) iGMapAttr[j] = 0;
        if (iPlayer != null) 	iPlayer.iDirection = 0;
	while (iGameState != 4) popState();
	iPressedKey = -1;
        CGame.loadLogos();
	iUpdateTitle = true;
    }



    // '^', '$' and '~' switch the colour; returns the height of the laid-out text
    static int drawText(Graphics g, int x, int y, String text, int w, int h, boolean measureOnly)
    {
        // Wraps text into lines of width w: characters above 255 count as 12 px and others as
        // their font width, and a new line starts when the next character would overflow. Only
        // lines with a y from 4 to 191 are drawn, so text can scroll under the bars, and with
        // measureOnly nothing is drawn. Example: 20 wide characters at w 168 fit 14 per line,
        // giving 2 lines and 32 px at h 16.
        Font f = g.getFont();
        int line = 0;
        int xx = 0;
        for (int i = 0; i < text.length(); i++) {
             char c = text.charAt(i);

             if (c == '\n') {
                  line ++;
                  xx = 0;
             } else
                   if (c =='^') {
                  g.setColor(0xffff00);
             } else
                   if (c =='$') {
                  g.setColor(0xff);
             } else
                   if (c =='~') {
                  g.setColor(COLOR_TEXT);
             } else   {
             	int tmp = (c >255)?12:f.charWidth(c);
                int cx;
                if (xx + tmp > w) {
                    line ++;
		    cx = x;
                    xx = tmp;
                } else {
                    cx = x + xx;
                    xx += tmp;
                }

                if (!measureOnly)
			if ((y + line * h <192) && (y + line * h >= 4))
                    		g.drawChar(c, cx, y + line * h, 0);

            }
        }
        // line counts breaks, so one more gives the number of lines.
        return ++line * h;
    }

    /**
     * Set by the setup states and by scrolling; drawTextView clears it after drawing.
     */
    boolean updateTextView;

    /**
     * Indexes into iCookie, in the order the images sit in /i.
     */
    static byte iCookieClothON    = 4;
    static byte iCookieAlarmON    = 0;
    static byte iCookieBG		= 2;
    static byte iCookieBG1		= 3;
    static byte iCookieNUM		= 19;
    static byte iCookieTitle	= 18;
    static byte iCookieShootEfc1	= 22;
    static byte iCookieShootEfc2	= 23;
    static byte iCookieShootEfcl1	= 20;
    static byte iCookieShootEfcl2	= 21;
    static byte iCookieJian1	= 16;
    static byte iCookieJian2	= 17;
    static byte iCookieJianl1	= 14;
    static byte iCookieJianl2	= 15;

    static byte iCookiei0		= 5;
    static byte iCookiei1		= 6;
    static byte iCookiei2		= 8;
    static byte iCookiei3		= 10;
    static byte iCookieil		= 12;
    static byte iCookieir		= 13;
    static byte iCookiearrow		= 1;
    static byte iCookiei1_1		= 7;
    static byte iCookiei2_1		= 9;
    static byte iCookiei3_1		= 11;


    /**
     * Images cut from /i by init.
     */
    static Image iCookie[] = new Image[24];

    /**
     * First image index per sprite type, filled by initGameData.
     */
    static final byte  iSpriteOff[] = new byte[32];
}
