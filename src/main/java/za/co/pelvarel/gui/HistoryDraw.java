/*
 * Draws a history screen with a row of card bitmaps at the top and a five-row text picker below
 * it, and turns touches into moves between history entries. All data lives in the shared
 * MVCClientApplication.hist object (ready, item_index, vccCards, items, display_items and the
 * status arrays), which every method reads or writes. buildLists fetches and filters the history,
 * fills the item, status and bitmap arrays, then calls setItems to choose the five visible rows.
 * drawState works out the layout once while ready is 0 and redraws on each call while ready is 1.
 * onTouch sets animate_state, which drawItems advances frame by frame before shifting item_index
 * and calling setItems again.
 */
package za.co.pelvarel.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.melnelin.vcc.mobile.api.VCCCard;
import com.symerex.vcc.MVCClientApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

public class HistoryDraw {

	/* variables */
	private Paint paint=new Paint();
	/**
	 * Static, so every instance shares it; drawState sets it during layout, and drawSelector and
	 * drawItems use it for text height.
	 */
	private static int text_size = 0;
	/**
	 * Card size in pixels: fixed numbers on small screens, otherwise the size of the card image.
	 */
	private short card_height = 0, card_width = 0;
	/**
	* Spacing for font
	*/
	private short space_between_y = 50;
	/**
	 * Horizontal pixel offset added to each picker row after drawItems' own 20-pixel shift.
	 */
	private short space_before_x = 50;
	/**
	 * Padding text placed between the date and the amount. buildLists and the layout step both
	 * assign it, so whichever runs last sets the spacing that formatDate uses.
	 */
	private String space_between_x = "  ";
	/**
	 * Touch samples for one gesture, rebuilt on each ACTION_DOWN; move_count is the index of the
	 * next free slot and is shared with x_movement.
	 */
	private short[] y_movement = new short[500];
	private short[] x_movement = new short[500];
	private int  move_count = 0;
	/**
	 * Half-height of the band around the picker's middle where a tap selects the current entry;
	 * bar_space is the margin past the middle beyond which a tap steps instead.
	 */
	private int bar_height = 0;
	private int bar_space = 0;
	/**
	 * Pixel offsets added to the rows and cards while an animation runs; both are back at 0 when
	 * animate_state is 0.
	 */
	private short animate_y = 0;
	private short animate_x = 0;
	/**
	* animate_state: 0= static
	*                1= moving to the previous item
	*                2= moving to the next item
	*/
	private byte animate_state = 0;
	/**
	 * Top y of the card row and of the picker; the picker sits below the card row.
	 */
	private short y_placement_card = 5;
	private short y_placement_pick = 5;
	private short x_placement = 0;
	/**
	 * x of the previous, current and next cards. The outer two sit one screen width to either
	 * side, so only the middle card shows until animate_x shifts them.
	 */
	private short card_left = 0;
	private short card_middle = 0;
	private short card_right = 0;

	/**
	 * Setting ready to 0 makes the next drawState recompute the layout instead of drawing.
	 */
	public HistoryDraw(){
		MVCClientApplication.hist.ready = 0;
	}

	/**
	 * Ready acts as a state: -1 and 2 draw nothing, 0 computes the layout without drawing, and 1
	 * draws a frame.
	 */
	public void drawState(Canvas c){
		switch(MVCClientApplication.hist.ready){
			case -1:
				break;
			case 0:
				// Heights below 400 use the small layout, heights from 400 up to 500 the medium one,
				// and heights of 500 and above the large one.
				if(MVCClientApplication.main.screen_height < 400){
					// The small layout uses fixed sizes and scales the picker bitmap to 230x80. It
					// replaces the shared image each time layout runs.
					text_size = 16;
					bar_height = 20;
					bar_space = 7;
					space_between_y = 32;
					space_between_x = "         ";
					space_before_x = 0;
					card_width = 202;
					card_height = 123;
					y_placement_pick = (short)(card_height+10);
					y_placement_card = 4;
					MVCClientApplication.main.picker_image = Bitmap.createScaledBitmap(
							MVCClientApplication.main.picker_image,230, 80, true);
				}else if(MVCClientApplication.main.screen_height<500 &&
						MVCClientApplication.main.screen_height >= 400){
					 y_placement_card = 5;
					 bar_height = 40;
					 bar_space = 14;
					 text_size = 25;
					 space_between_y = 50;
					 space_between_x = "     ";
					 space_before_x = 0;
					 // The medium layout takes its card size from the "card_s" image, the same
					 // blank card that drawCards uses below height 500.
					 card_height = (short) Res.getImage("card_s").getHeight();
					 card_width = (short) Res.getImage("card_s").getWidth();
					 y_placement_pick = (short)(card_height+10);
				}else{
					y_placement_card = 5;
					bar_height = 40;
					bar_space = 14;
					text_size = 32;
					space_between_y = 70;
					space_between_x = "     ";
					space_before_x = 20;
					card_height = (short) Res.getImage("card").getHeight();
					card_width = (short) Res.getImage("card").getWidth();
					// The large layout leaves 55 pixels between the card row and the picker,
					// against 10 in the other two.
					y_placement_pick = (short)(card_height+55);
				}
				// Example: screen width 480 and card width 202 give middle 240-101=139, left -341
				// and right 619.
				card_middle = (short) (MVCClientApplication.main.screen_width/2 - card_width/2);
				card_left = (short) (-MVCClientApplication.main.screen_width + card_middle);
				card_right = (short) (MVCClientApplication.main.screen_width + card_middle);
				// Layout runs only once until something sets ready back to 0.
				MVCClientApplication.hist.ready = 1;
				break;
			case 1:
				// The background is drawn first so the cards and picker cover the previous frame.
				c.drawBitmap(MVCClientApplication.main.background_image, 0, 0, null);
				this.drawSelector(c);
				try {
					// The 20 ms pause sets the frame pace; each slide advances one fifth per
					// frame, so it takes about five frames.
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			case 2:
				break;
		}
	}

	/**
	 * Touches in the picker band are checked first, then those in the card band. The result is
	 * true unless a swipe reaches move and move returns false.
	 */
	public boolean onTouch(MotionEvent event){
		// Touch y must be strictly inside the picker bitmap's vertical span.
		if(event.getY() > y_placement_pick
				&& event.getY() < y_placement_pick+MVCClientApplication.main.picker_image.getHeight()){
				switch( event.getAction() ){
					case MotionEvent.ACTION_DOWN:
						// A new gesture starts from an empty sample array, with the first sample
						// in slot 0.
						y_movement = new short[500];
						move_count = 0;
						y_movement[move_count] = (short)event.getY();
						break;
					case MotionEvent.ACTION_UP:
						// More than two move samples counts as a swipe; two or fewer counts as a
						// tap, sorted by where it lands.
						if(move_count > 2){
							y_movement[move_count] = (short)event.getY();
							try{
								// move compares slot 0 with the last ACTION_MOVE sample; the
								// ACTION_UP sample written just above is not used.
								return move(y_movement[0], y_movement[move_count-1], move_count);
							}catch(Exception e){
							}
						}else{
							// Example: picker top 133 and height 80 give middle 173; with
							// bar_height 20, a tap between 153 and 193 selects the current entry.
							if(event.getY() >
							(y_placement_pick+(MVCClientApplication.main.picker_image.getHeight()/2))
							- bar_height &&
							event.getY() < (y_placement_pick+
							(MVCClientApplication.main.picker_image.getHeight()/2))+ bar_height){
								try{
									// Status 0 copies the entry's bitmap into both temp images,
									// sets ready to -1 so drawState stops drawing, and calls
									// openSelect. Any other status does nothing, and exceptions
									// are ignored.
									MVCClientApplication.vccApi.vccCard_temp = MVCClientApplication.hist.vccCards[MVCClientApplication.hist.item_index];
									switch(MVCClientApplication.vccApi.vccCard_temp.cardStatus){
										case 0:
											MVCClientApplication.main.temp_card_image_s = MVCClientApplication.hist.card_array_bitmaps[MVCClientApplication.hist.item_index];
											MVCClientApplication.main.temp_card_image_b = MVCClientApplication.hist.card_array_bitmaps[MVCClientApplication.hist.item_index];
											MVCClientApplication.hist.ready = -1;
											MVCClientApplication.hist.openSelect();
											break;
										case 1:
											break;
									}
								}catch(Exception e){}
								break;
							}
							// A tap above middle minus bar_space steps to the previous entry,
							// except at index 0. This is checked after the select band, which is
							// wider in every layout.
							if(event.getY() < ( (y_placement_pick +
							(MVCClientApplication.main.picker_image.getHeight()/2))-bar_space)){
								switch(MVCClientApplication.hist.item_index){
									case 0:
										break;
									default:
										animate_state = 1;
								}
								break;
							}
							// A tap below middle plus bar_space steps to the next entry, unless
							// the current entry is the last card.
							if(event.getY() > ( (y_placement_pick +
							(MVCClientApplication.main.picker_image.getHeight()/2))+bar_space)){
								if(MVCClientApplication.hist.item_index <
								MVCClientApplication.hist.vccCards.length-1){
									animate_state = 2;
								}
								break;
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						// Once the array is full, further samples overwrite its last slot instead
						// of running past the end.
						y_movement[move_count] = (short)event.getY();
						// A drag longer than the array keeps writing its last slot (far too slow for a swipe).
						if(move_count < y_movement.length - 1) move_count++;
						break;
				}
		}else if(event.getY() > y_placement_card){
			if(event.getY() < y_placement_card+card_height + 20){
				switch( event.getAction() ){
					case MotionEvent.ACTION_DOWN:
						x_movement = new short[500];
						move_count = 0;
						x_movement[move_count] = (short)event.getX();
						break;
					case MotionEvent.ACTION_UP:
						// With no move samples, move_count is 0 and slot -1 is read. That throws
						// and is ignored, so a tap on the card row only returns true.
						x_movement[move_count] = (short)event.getX();
						try{
							return  move(x_movement[0], x_movement[move_count-1], move_count);
						}catch(Exception e){}
						break;
					case MotionEvent.ACTION_MOVE:
						x_movement[move_count] = (short)event.getX();
						if(move_count < x_movement.length - 1) move_count++;
						break;
				}
			}
		}
		return true;
	}

	/**
	 * A swipe counts only if it covers more than 10 pixels in under 15 samples. Moving toward
	 * larger coordinates goes to the previous entry, and toward smaller ones to the next. Example:
	 * 300 to 200 in 8 samples goes to the next entry unless the current one is the last. Any such
	 * swipe returns true even when the index is at an end.
	 */
	private boolean move(int pre, int post, int movements){
		if( (Math.abs( post-pre) > 10) && (movements < 15)){
			if(pre < post){
				switch(MVCClientApplication.hist.item_index){
					case 0:
						break;
					default:
						animate_state = 1;
				}
				return true;
			}else if(pre > post){
				if(MVCClientApplication.hist.item_index <
				MVCClientApplication.hist.vccCards.length-1){
					animate_state = 2;
				}
				return true;
			}else return false;
		}else return false;
	}

	private void drawItems(Canvas canvas, int x, int y) {
		 // Example: a picker top of 133 puts the first row's baseline at 114, with later rows
		 // space_between_y apart.
		 int offset = 20;
		 x += offset;
		 y -= offset-1;
		switch(this.animate_state){
			case 0:
				break;
			case 1:
				// Each frame moves the cards right by one fifth of the canvas width (96 on a
				// 480-wide canvas) and the rows down by one fifth of the row spacing. Once both
				// reach a full step, the offsets reset and item_index goes down by one.
				animate_x = (short)(animate_x + canvas.getWidth()/5);
				if(animate_y < space_between_y) animate_y = (short)(animate_y+(space_between_y/5));
				if(animate_y >= space_between_y && animate_x >= canvas.getWidth()){
					animate_state = 0;
					animate_y = 0;
					animate_x = 0;
					MVCClientApplication.hist.item_index--;
					setItems();
				}
				break;
			case 2:
				// Mirror of case 1: cards move left and rows move up, and item_index goes up by
				// one once both reach a full step.
				animate_x =(short) (animate_x - canvas.getWidth()/5);
				if(animate_y > -space_between_y) animate_y = (short)(animate_y - (space_between_y/5));
				if(animate_y <= -space_between_y && animate_x <= -canvas.getWidth()){
					animate_state = 0;
					animate_y = 0;
					animate_x = 0;
					MVCClientApplication.hist.item_index++;
					setItems();
				}
				break;
		}
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextSize(text_size);
		paint.setColor(Color.WHITE);
		// Row colour follows its status: 0 is blue, 1 is black, and -1 and -3 are white. The paint
		// keeps its last colour, so any other status reuses the colour of the row before.
		for(int index=0; index <MVCClientApplication.hist.display_items.length; index++) {
			// Rows that are null because buildLists padded the arrays throw on equals and are
			// silently skipped.
			try {
				switch (MVCClientApplication.hist.card_status_display_items[index]){
					case 0:
						paint.setColor(Color.BLUE);
						break;
					case 1:
						paint.setColor(Color.BLACK);
						break;
					case -3:
					case -1:
						paint.setColor(Color.WHITE);
						break;
				}
				// Entries holding "123456", written by buildLists when filling an entry fails, are
				// always drawn white.
				if(MVCClientApplication.hist.display_items[index].equals("123456")){
					paint.setColor(Color.WHITE);
				}
				canvas.drawText(MVCClientApplication.hist.display_items[index],
				x + space_before_x, (space_between_y*index)+y+animate_y, paint);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each card is drawn in its own try block, so a failed bitmap lookup only changes that
	 * position. At index 0 the previous slot falls back to the last bitmap, and a missing current
	 * or next bitmap falls back to a blank card.
	 */
	private void drawCards(Canvas c) {
		try{c.drawBitmap(MVCClientApplication.hist.card_array_bitmaps[MVCClientApplication.hist.item_index-1]
				,card_left+animate_x , y_placement_card , null);}catch(Exception e){
					try{c.drawBitmap(MVCClientApplication.hist.card_array_bitmaps[MVCClientApplication.hist.card_array_bitmaps.length-1]
					,card_left+animate_x , y_placement_card , null);
					}catch(Exception e2){}
		}

		try{c.drawBitmap(MVCClientApplication.hist.card_array_bitmaps[MVCClientApplication.hist.item_index],
				card_middle+animate_x , y_placement_card , null);}catch(Exception e){
						if(MVCClientApplication.main.screen_height < 500){
							c.drawBitmap(Res.getImage("card_s"), card_middle+animate_x,
									y_placement_card , null);
						}else{
							c.drawBitmap(Res.getImage("card"), card_middle+animate_x,
									y_placement_card , null);
						}
						}

		try{c.drawBitmap(MVCClientApplication.hist.card_array_bitmaps[MVCClientApplication.hist.item_index+1],
				card_right+animate_x , y_placement_card , null);
		}catch(Exception e){
			try{
				if(MVCClientApplication.main.screen_height < 500){
					c.drawBitmap(Res.getImage("card_s"), card_right+animate_x,
							y_placement_card , null);
				}else{
					c.drawBitmap(Res.getImage("card"), card_right+animate_x,
							y_placement_card , null);
				}
			}catch(Exception e2){}
		}
	}

	@SuppressWarnings("static-access")
	private void drawSelector(Canvas c) {
		// With no history, a single empty card is drawn in the middle position and no side cards
		// appear.
		switch(MVCClientApplication.hist.vccCards.length){
			case 0:
				c.drawBitmap(MVCClientApplication.hist.getEmptySCard(), card_middle ,
				y_placement_card, null);
				break;
			default:
				this.drawCards(c);
		}

		paint.setColor(Color.WHITE);
		// The white rectangle fills the picker area behind the text. The clip that follows keeps
		// sliding rows inside it and stays in force for the rest of this frame.
		x_placement = (short) (MVCClientApplication.main.screen_width/2 -
				MVCClientApplication.main.picker_image.getWidth()/2);
		c.drawRect(x_placement, y_placement_pick,
				 x_placement+MVCClientApplication.main.picker_image.getWidth(),
				y_placement_pick+MVCClientApplication.main.picker_image.getHeight(), paint);
		c.clipRect(x_placement, y_placement_pick,
				 x_placement+MVCClientApplication.main.picker_image.getWidth(),
				y_placement_pick+MVCClientApplication.main.picker_image.getHeight());
		switch(MVCClientApplication.hist.vccCards.length){
		case 0:
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(this.text_size);
			paint.setTextAlign(Paint.Align.CENTER);
			// The empty-history label is centred at the picker's middle, nudged 6 pixels down
			// toward its baseline.
			paint.setColor(Color.rgb(0, 3, 64));
			c.drawText( Res.getRes("empty_history"), MVCClientApplication.main.screen_width/2,
					y_placement_pick+(MVCClientApplication.main.picker_image.getHeight()/2)+6, paint);
			break;
		default:
			try{
				this.drawItems(c, x_placement, y_placement_pick);
			}catch(Exception e){}
		}
		// The picker bitmap is drawn last, over the rows.
		c.drawBitmap(MVCClientApplication.main.picker_image,
				MVCClientApplication.main.screen_width/2 -
				MVCClientApplication.main.picker_image.getWidth()/2,
				y_placement_pick, null);
	}

	/**
	* Build and fill arrays.
	*/
	@SuppressWarnings("static-access")
	public void buildLists(){
		// Cards with status 2 are dropped through this Vector, and the array is then rebuilt in
		// the same order.
		Vector<VCCCard> vect_vccards = new Vector<VCCCard>();
		int index = 0;
		try{
			// Get VCC card history
			MVCClientApplication.hist.vccCards = MVCClientApplication.vccApi.getVCCHistory();
			// Build the items, skipping cards with status 2
			for(index=0;index<MVCClientApplication.hist.vccCards.length;index++){
				switch(MVCClientApplication.hist.vccCards[index].cardStatus){
					case 2:
						break;
					default:
						vect_vccards.addElement(MVCClientApplication.hist.vccCards[index]);
				}
			}
			MVCClientApplication.hist.vccCards = null;
			MVCClientApplication.hist.vccCards = new VCCCard[vect_vccards.size()];
			for(index=0;index<MVCClientApplication.hist.vccCards.length;index++){
				MVCClientApplication.hist.vccCards[index] = vect_vccards.get(index);
			}
			// Initialise
			MVCClientApplication.hist.items = new String[MVCClientApplication.hist.vccCards.length];
			MVCClientApplication.hist.card_status_items = new byte[MVCClientApplication.hist.vccCards.length];
			MVCClientApplication.hist.card_array_bitmaps = new Bitmap[MVCClientApplication.hist.vccCards.length];
			// The starting position comes from main.item_index; setItems wraps it into range.
			MVCClientApplication.hist.item_index = MVCClientApplication.main.item_index;
			// Keep at least five entries in the item arrays
			if(MVCClientApplication.hist.vccCards.length < 5)
			{
				MVCClientApplication.hist.card_status_items = new byte[5];
				MVCClientApplication.hist.items = new String[5];
			}
			// The padding depends on screen height and is set before the loop so that formatDate
			// and the item text use it.
			if(MVCClientApplication.main.screen_height < 400){
				this.space_between_x = "     ";
			}else this.space_between_x = "   ";
			// Fill items with date + card amount
			for(index=0; index < MVCClientApplication.hist.vccCards.length; index++){
				try{
					// Item text is date, padding, padding and amount; for example, 7 March gives
					// "03/07" followed by two paddings and the formatted amount.
					MVCClientApplication.hist.items[index] =
							formatDate(MVCClientApplication.hist.vccCards[index].creatingTimeStamp)+
							this.space_between_x+getCash(index);
					MVCClientApplication.hist.card_status_items[index] =
							MVCClientApplication.hist.vccCards[index].cardStatus;
					MVCClientApplication.hist.card_array_bitmaps[index] =
							MVCClientApplication.hist.buildCard(MVCClientApplication.hist.vccCards[index]);
				}catch(ArrayIndexOutOfBoundsException e){
					MVCClientApplication.hist.card_status_items[index] = -1;
					MVCClientApplication.hist.items[index] = "123456";
				}
			}
			this.setItems();
			System.gc();
		}catch(Exception e){
			MVCClientApplication.hist.openAfterError();
		}
	}

	/**
	 * Uses the default Calendar for this device, so the date shown follows its time zone. MONTH
	 * counts from 0, hence the +1.
	 */
	private String formatDate(long t){
		 Date d = new Date(t);
		 Calendar c = Calendar.getInstance();
		c.setTime(d);
		return sizeUp(c.get(Calendar.MONTH)+1)+"/"+
				sizeUp(c.get(Calendar.DATE))+this.space_between_x;
	}

	/**
	 * Left-pads with zeros to two characters, so 7 becomes "07" and 12 stays "12".
	 */
	private String sizeUp(int i){
		String s = ""+i;
		while(s.length() < 2) s = "0"+s;
		return s;
	}

	/**
	 * First wraps item_index into range: past the end goes to 0, below 0 goes to the last item.
	 * Then it fills five display rows with the current entry in row 2. Rows that wrap past either
	 * end show items from the other end with status -3, which draws them white. Because items
	 * always has at least five entries, the length-5 indices never go below 0. Example: length 7
	 * and index 3 show items 1 to 5.
	 */
	private void setItems(){
		if(MVCClientApplication.hist.item_index > MVCClientApplication.hist.items.length-1){
			MVCClientApplication.hist.item_index = 0;
		}else if(MVCClientApplication.hist.item_index < 0){
			MVCClientApplication.hist.item_index = MVCClientApplication.hist.items.length -1;
		}
		switch(MVCClientApplication.hist.item_index){
			case 0:
				MVCClientApplication.hist.display_items[0] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-2];
				MVCClientApplication.hist.display_items[1] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-1];
				MVCClientApplication.hist.display_items[2] = MVCClientApplication.hist.items[0];
				MVCClientApplication.hist.display_items[3] = MVCClientApplication.hist.items[1];
				MVCClientApplication.hist.display_items[4] = MVCClientApplication.hist.items[2];
				MVCClientApplication.hist.card_status_display_items[0] = -3;
				MVCClientApplication.hist.card_status_display_items[1] = -3;
				MVCClientApplication.hist.card_status_display_items[2] = MVCClientApplication.hist.card_status_items[0];
				MVCClientApplication.hist.card_status_display_items[3] = MVCClientApplication.hist.card_status_items[1];
				MVCClientApplication.hist.card_status_display_items[4] = MVCClientApplication.hist.card_status_items[2];
				break;
			case 1:
				MVCClientApplication.hist.display_items[0] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-1];
				MVCClientApplication.hist.display_items[1] = MVCClientApplication.hist.items[0];
				MVCClientApplication.hist.display_items[2] = MVCClientApplication.hist.items[1];
				MVCClientApplication.hist.display_items[3] = MVCClientApplication.hist.items[2];
				MVCClientApplication.hist.display_items[4] = MVCClientApplication.hist.items[3];
				MVCClientApplication.hist.card_status_display_items[0] = -3;
				MVCClientApplication.hist.card_status_display_items[1] = MVCClientApplication.hist.card_status_items[0];
				MVCClientApplication.hist.card_status_display_items[2] = MVCClientApplication.hist.card_status_items[1];
				MVCClientApplication.hist.card_status_display_items[3] = MVCClientApplication.hist.card_status_items[2];
				MVCClientApplication.hist.card_status_display_items[4] = MVCClientApplication.hist.card_status_items[3];
				break;
			default:
				if(MVCClientApplication.hist.item_index ==
						MVCClientApplication.hist.items.length-1){
					MVCClientApplication.hist.display_items[0] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-3];
					MVCClientApplication.hist.display_items[1] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-2];
					MVCClientApplication.hist.display_items[2] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-1];
					MVCClientApplication.hist.display_items[3] = MVCClientApplication.hist.items[0];
					MVCClientApplication.hist.display_items[4] = MVCClientApplication.hist.items[1];
					MVCClientApplication.hist.card_status_display_items[0] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-3];
					MVCClientApplication.hist.card_status_display_items[1] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-2];
					MVCClientApplication.hist.card_status_display_items[2] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-1];
					MVCClientApplication.hist.card_status_display_items[3] = -3;
					MVCClientApplication.hist.card_status_display_items[4] = -3;
				}else if(MVCClientApplication.hist.item_index ==
						MVCClientApplication.hist.items.length-2){
					MVCClientApplication.hist.display_items[0] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-4];
					MVCClientApplication.hist.display_items[1] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-3];
					MVCClientApplication.hist.display_items[2] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-2];
					MVCClientApplication.hist.display_items[3] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-1];
					MVCClientApplication.hist.display_items[4] = MVCClientApplication.hist.items[0];
					MVCClientApplication.hist.card_status_display_items[0] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-4];
					MVCClientApplication.hist.card_status_display_items[1] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-3];
					MVCClientApplication.hist.card_status_display_items[2] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-2];
					MVCClientApplication.hist.card_status_display_items[3] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-1];
					MVCClientApplication.hist.card_status_display_items[4] = -3;
				}else if(MVCClientApplication.hist.item_index ==
						MVCClientApplication.hist.items.length-3){
					MVCClientApplication.hist.display_items[0] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-5];
					MVCClientApplication.hist.display_items[1] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-4];
					MVCClientApplication.hist.display_items[2] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-3];
					MVCClientApplication.hist.display_items[3] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-2];
					MVCClientApplication.hist.display_items[4] = MVCClientApplication.hist.items[MVCClientApplication.hist.items.length-1];
					MVCClientApplication.hist.card_status_display_items[0] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-5];
					MVCClientApplication.hist.card_status_display_items[1] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-4];
					MVCClientApplication.hist.card_status_display_items[2] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-3];
					MVCClientApplication.hist.card_status_display_items[3] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-2];
					MVCClientApplication.hist.card_status_display_items[4] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.items.length-1];
				}else{
					MVCClientApplication.hist.display_items[0] = MVCClientApplication.hist.items[MVCClientApplication.hist.item_index-2];
					MVCClientApplication.hist.display_items[1] = MVCClientApplication.hist.items[MVCClientApplication.hist.item_index-1];
					MVCClientApplication.hist.display_items[2] = MVCClientApplication.hist.items[MVCClientApplication.hist.item_index];
					MVCClientApplication.hist.display_items[3] = MVCClientApplication.hist.items[MVCClientApplication.hist.item_index+1];
					MVCClientApplication.hist.display_items[4] = MVCClientApplication.hist.items[MVCClientApplication.hist.item_index+2];
					MVCClientApplication.hist.card_status_display_items[0] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.item_index-2];
					MVCClientApplication.hist.card_status_display_items[1] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.item_index-1];
					MVCClientApplication.hist.card_status_display_items[2] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.item_index];
					MVCClientApplication.hist.card_status_display_items[3] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.item_index+1];
					MVCClientApplication.hist.card_status_display_items[4] = MVCClientApplication.hist.card_status_items[MVCClientApplication.hist.item_index+2];
				}
				break;
	   }
	}

	private String getCash(int i) {
		// The amount is cast to int before it is formatted by vccApi.
		return MVCClientApplication.vccApi.format((int)MVCClientApplication.hist.vccCards[i].amount);
	}

}
