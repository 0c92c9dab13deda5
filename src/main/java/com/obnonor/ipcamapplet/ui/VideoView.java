/*
 * Swing component that paints the latest camera frame, scaled by a zoom factor about its center.
 * Frames arrive through setFrameBuffer and are shown on the next paint. Painting then clears the
 * pending slot so another frame can be accepted. When no frame is pending, a preset image sequence
 * is cycled instead. Over the picture it can draw a 4x4 motion grid and numbered privacy
 * rectangles. Their controllers' shown-callbacks attach or detach the mouse listeners that toggle
 * grid cells and drag rectangles.
 */
package com.obnonor.ipcamapplet.ui;

import com.obnonor.ipcamapplet.stream.MotionMaskController;
import com.obnonor.ipcamapplet.stream.PrivacyMaskController;
import com.obnonor.ipcamapplet.stream.StreamController;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.lanlato.utils.Logger;

public class VideoView extends JComponent {

	private static final long serialVersionUID = -8874878061407379627L;
	private final static String TAG = "VideoView";
	private final static String IMAGE_ERROR = "Failed to get video. Please try again.";
	private int mCounter = 0;
	private boolean mError = false;
	private ArrayList<BufferedImage> mVideoSequence = null;
	private int mVideoSequenceCount = 0;
	/**
	 * Pending frame, non-null from setFrameBuffer until the next paint; while set, further frames
	 * are dropped.
	 */
	public BufferedImage mFrameBuffer = null;
	/**
	 * Frame painted last, reused when a repaint has no new frame.
	 */
	private BufferedImage mLastFrame = null;
	private Dimension mVideoSize;
	private OnSizeChangedListener mListener = null;
	private StreamController controller = null;
	private int mZoomLevel = 1;
	private PrivacyMaskController mPMC = null;
	private MotionMaskController mMask = null; 
	private boolean mIsMaskShown = false;
	private boolean mIsPMaskShown = false;
	private int originWidth = 0;
	private int originHeight = 0;
	/**
	 * View size divided by source size, set by the four-argument setVideoSize.
	 */
	private double widthRatio = 1;
	private double heightRatio = 1;
	private JPopupMenu mMenu;
	private JMenuItem mEnableMaskItem;
	private JMenuItem mDisableMaskItem;
	private JMenuItem mResetMaskItem;

	public VideoView(int width, int height) {
		super();
		setBackground(Color.black);
		setVideoSize(width, height);
	}

	public void setVideoSequence(ArrayList<BufferedImage> sequence){
		mVideoSequence = sequence;
		mVideoSequenceCount = 0;
	}

	public void setMotionMaskController(MotionMaskController mask){
		mMask = mask;
		// Grid clicks are only listened for while the motion mask is shown.
		mMask.setOnMaskShownListener(new MotionMaskController.OnMaskShownListener() {
			@Override
			public void onMaskShown(boolean shown) {
				mIsMaskShown = shown;
				if(mIsMaskShown)
					addMouseListener(mMaskClickListener);
				else
					removeMouseListener(mMaskClickListener);
			}
		});
	}

	public void setPrivacyMaskController(PrivacyMaskController pmc){
		mPMC = pmc;
		if(pmEvents == null)
			pmEvents = new PrivacyMaskEvents();
		// The box array is taken from the controller each time the mask is shown, so drags edit
		// the controller's current masks.
		mPMC.setOnMaskShownListener(new PrivacyMaskController.OnMaskShownListener() {
			@Override
			public void onMaskShown(boolean shown) {
				mIsPMaskShown = shown;
				if(mIsPMaskShown){
					pmEvents.setBoxes( mPMC.getMasks() );
					addMouseListener( pmEvents );
					addMouseMotionListener( pmEvents );
				}
				else{
					removeMouseListener( pmEvents );
					removeMouseMotionListener( pmEvents );
				}
			}
		});
	}

	public interface OnSizeChangedListener {
		public void onSizeChanged(int w, int h);
	}
	
	public void setOnSizeChangedListener(OnSizeChangedListener l){
		mListener = l;
	}

	/**
	 * Sets bounds and size together, then tells the listener of the new size.
	 */
	public void setVideoSize(int width, int height) {
		mVideoSize = new Dimension(width, height);
		setBounds(0, 0, width, height);
		setSize(width, height);
		if(mListener != null)
			mListener.onSizeChanged(width, height);
		Logger.d(TAG, "resize on frame " + mCounter);
	}

	public void setVideoSize(int width, int height, int originWidth, int originHeight){
		this.originWidth = originWidth;
		this.originHeight = originHeight;
		// Example: a 1280-wide source shown 640 wide gives 0.5. The ratio reaches the privacy
		// controller before the resize notifies the listener.
		this.widthRatio = (double)width/originWidth;
		this.heightRatio = (double)height/originHeight;
		if(mPMC != null)
			mPMC.setSizeRatio(widthRatio, heightRatio);
		setVideoSize(width, height);
	}

	/**
	 * A pending frame wins. Otherwise the sequence is stepped one image per paint and wraps to the
	 * start. Null when neither is available.
	 */
	private BufferedImage chooseFrameBuffer(){
		if(mFrameBuffer != null)
			return mFrameBuffer;
		else if(mVideoSequence != null && mVideoSequenceCount < mVideoSequence.size()){
			Logger.i(TAG, "Paint COMPONENT " + mVideoSequenceCount);
			BufferedImage bi = mVideoSequence.get(mVideoSequenceCount);
			mVideoSequenceCount = (mVideoSequenceCount + 1) % mVideoSequence.size();
			return bi;
		}
		else
			return null;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponents(g);
		// A copy: the caller goes on painting with g after this.
		Graphics2D g2d = (Graphics2D) g.create();
		BufferedImage image = chooseFrameBuffer();
		// A repaint with no new frame, such as after a resize, shows the last frame again.
		if (image == null)
			image = mLastFrame;
		mLastFrame = image;
		drawRoutine(g2d, image);
		g2d.dispose();
		// Frees the slot so setFrameBuffer accepts the next frame.
		mFrameBuffer = null;
	}

	private void drawRoutine(Graphics2D g, BufferedImage frameBuffer){
		// clean the window
		g.setColor(Color.BLACK);
		g.clearRect(0, 0, getWidth(), getHeight());
		if( mError || frameBuffer != null ){
			// set interpolation to nearest-neighbor
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
			g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED);
			// The image is drawn at zoom times the view size and offset by half the excess.
			// Example: width 640, zoom 2 gives x = -320 and width 1280, so the center half is
			// visible. Zoom 1 fills the view exactly.
			g.drawImage(frameBuffer,(getWidth() * (1-mZoomLevel))/2, (getHeight() * (1-mZoomLevel))/2, getWidth() * mZoomLevel, getHeight() * mZoomLevel, this);
			// Overlays follow the image so they stay on top; the error text is drawn last.
			if(mIsMaskShown){
				drawMotionMask(g);
			}

			if(mIsPMaskShown){
				drawPrivacyMasks(g);
			}
			if(mError)
				drawErrorMessage(g);
		}
	}

	private void drawErrorMessage(Graphics2D g){
		Font font = new Font("Arial", Font.PLAIN, 12);
		g.setFont(font);
		g.setColor(Color.WHITE);
		FontMetrics fm = g.getFontMetrics();
		int x = (getWidth()-fm.stringWidth(IMAGE_ERROR))/2;
		// Centers the string horizontally; y is used as the baseline.
		int y = (getHeight()-fm.getHeight())/2;
		g.drawString(IMAGE_ERROR, x, y);
	}

	private void drawPrivacyMasks(Graphics2D g){
		// These are the same array as the controller's masks; null slots are skipped.
		Rectangle[] pbs = pmEvents.getBoxes();
		int len = pbs.length;

		for( int i=0; i < len; ++i){
			Rectangle pb = pbs[i];
			if( pb != null )
				drawPrivacyMask(g, pb, i);
		}
	}

	private void drawPrivacyMask(Graphics2D g, Rectangle pb, int idx){
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(2));

		g.drawRect(pb.x, pb.y, pb.width, pb.height);

		if(mPMC.isEnabled()){
			// The translucent composite stays on g, so the label and every later shape in this
			// paint are drawn at 0.4 alpha too.
			g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)); 
			g.fillRect(pb.x, pb.y, pb.width, pb.height);
		}
		
		int charX = pb.x + pb.width/2;
		int charY = pb.y + pb.height/2;

		g.setColor(Color.RED);
		// Label is the one-based slot number, drawn at the box center.
		g.drawChars( Integer.toString(idx+1).toCharArray(), 0, 1, charX, charY );
	}

	/**
	 * Grid lines at quarter, half and three-quarter points of the current view size. Example:
	 * width 640 gives 160, 320 and 480.
	 */
	private class MaskDimensions {
		public int width;
		public int height;
		public int x1;
		public int x2;
		public int x3;
		public int y1;
		public int y2;
		public int y3;

		public MaskDimensions(){
			width = getWidth();	// x4
			height = getHeight();	// y4
			x1 = width/4;
			x2 = width/2;
			x3 = width - x1;
			y1 = height/4;
			y2 = height/2;
			y3 = height - y1;
		}
	}

	private void drawMotionMask(Graphics2D g ){
		MaskDimensions md = new MaskDimensions();
		g.setColor(Color.BLUE);
		g.setStroke(new BasicStroke(2));

		// draw 3 vertical lines
		g.drawLine(md.x1, 0, md.x1, md.height);
		g.drawLine(md.x2, 0, md.x2, md.height);
		g.drawLine(md.x3, 0, md.x3, md.height);

		// draw 3 horizontal lines
		g.drawLine(0, md.y1, md.width, md.y1);
		g.drawLine(0, md.y2, md.width, md.y2);
		g.drawLine(0, md.y3, md.width, md.y3);

		boolean[][] m = mMask.getMask();
		// Cell (x, y) starts at x*x1, y*y1 and is one quarter of the view wide.
		for(int y=0; y<4; ++y )
			for(int x=0; x<4; ++x ){
				if(m[y][x])
					shadeMotionMaskCell(g, x*md.x1, y*md.y1, md.x1, md.y1+2);
			}
	}

	private void shadeMotionMaskCell(Graphics2D g, int x, int y, int w, int h){
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f)); 
		g.fillRect(x, y, w, h);
	}

	public Dimension getPreferredSize() {
		return mVideoSize;
	}

	/**
	 * Accepted only when the previous frame has been painted. Zoom and error state travel with the
	 * frame.
	 */
	public void setFrameBuffer(final BufferedImage frame, final int zoomLevel, final boolean isOk){
		if(mFrameBuffer == null){
			mError = !isOk;
			mFrameBuffer = frame;

			mZoomLevel = zoomLevel;
			repaint();	
		}
	}


	private PrivacyMaskEvents pmEvents = null;

	/**
	 * Turns mouse drags into privacy rectangles stored in the controller's mask slots.
	 */
	private class PrivacyMaskEvents implements MouseListener, MouseMotionListener{

		private int mNumBoxes = 0;
		private Rectangle[] pBoxes = null;

		PrivacyMaskEvents(){

		}

		private int getFreeBox(){
			if(pBoxes == null)
				return -1;

			for( int i=0; i < mNumBoxes; ++i )
				if( pBoxes[i]==null )
					return i-1;

			return -1;
		}

		/**
		 * Steps through the slots in order and wraps. With 4 slots, 3 goes to 0 and -1 goes to 0.
		 */
		private int getNextBox(){
			return (dragBoxIdx+1) % mNumBoxes;
		}

		private Point startDragPoint = null;
		private int dragBoxIdx = -1;

		@Override
		public void mouseDragged(MouseEvent evt) {
			Point p = evt.getPoint();

			int vvWidth = getWidth();
			int vvHeight = getHeight();
			// Points outside the view are ignored, so boxes stay within it.
			if( p.x < 0 || p.x > vvWidth || p.y < 0 || p.y > vvHeight )
				return;

			Logger.i(TAG,"DRAGGGGGG"); 

			// The first drag event after a release starts a new zero-size box in the next slot.
			// Later events stretch it.
			if( startDragPoint==null ){
				dragBoxIdx = getNextBox();

				if( dragBoxIdx == -1)
					return;

				startDragPoint = p;
				pBoxes[dragBoxIdx] = new Rectangle(p.x,p.y,0,0);
			}
			else{
				Logger.i(TAG,"DRAGGGGGG " + dragBoxIdx);
				Rectangle box = pBoxes[dragBoxIdx];
				Logger.i(TAG,"DRAGGGGGG " + (box != null));

				int dX = p.x - startDragPoint.x;
				int dY = p.y - startDragPoint.y;

				// Normalizes so width and height are never negative. Example: start (100,50),
				// point (60,80) gives x=60, width=40, y=50, height=30.
				if(dX>=0){
					box.x = startDragPoint.x;
					box.width = dX;
				}
				else{
					box.x = p.x;
					box.width = -dX;
				}

				if(dY>=0){
					box.y = startDragPoint.y;
					box.height = dY;
				}
				else{
					box.y = p.y;
					box.height = -dY;
				}

			}
		}

		@Override
		public void mouseClicked(MouseEvent e) { }

		@Override
		public void mouseEntered(MouseEvent e) { }

		@Override
		public void mouseExited(MouseEvent e) { }

		@Override
		public void mousePressed(MouseEvent e) {
			int mods = e.getModifiers();
			// Right button opens the mask menu. mMenu exists only after setClickMenu.
			if(( mods & InputEvent.BUTTON3_MASK) !=0){
				mMenu.show(VideoView.this, e.getX(), e.getY());
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Clearing the start point makes the next drag begin a new box. The finished box is
			// written back to the controller's array.
			startDragPoint = null;
			if( dragBoxIdx != -1 )
				mPMC.getMasks()[dragBoxIdx] = pBoxes[dragBoxIdx];
		}

		@Override
		public void mouseMoved(MouseEvent arg0) { }

		public Rectangle[] getBoxes(){
			return pBoxes;
		}

		public Rectangle getBox(int idx){
			return pBoxes[idx];
		}

		/**
		 * Called whenever the privacy mask is shown, replacing the slots and their count.
		 */
		public void setBoxes(Rectangle[] boxes) {
			pBoxes = boxes;
			mNumBoxes = pBoxes.length;
			dragBoxIdx = getFreeBox();
		}
	};

	private MouseListener mMaskClickListener = new MouseListener(){
		@Override
		public void mouseClicked(MouseEvent e) {
			Point p = e.getPoint();
			MaskDimensions md = new MaskDimensions();
			int x=-1, y=-1;
			// Bounds are inclusive and checked in order, so a point exactly on a line goes to the
			// lower cell. Example: with x1=160, x=160 gives column 0.
			if( p.x>=0 && p.x<=md.x1 )
				x = 0;
			else if( p.x>=md.x1 && p.x<=md.x2 )
				x = 1;
			else if( p.x>=md.x2 && p.x<=md.x3 )
				x = 2;
			else if( p.x>=md.x3 && p.x<=md.width )
				x = 3;

			if( p.y>=0 && p.y<=md.y1 )
				y = 0;
			else if( p.y>=md.y1 && p.y<=md.y2 )
				y = 1;
			else if( p.y>=md.y2 && p.y<=md.y3 )
				y = 2;
			else if( p.y>=md.y3 && p.y<=md.height )
				y = 3;

			boolean[][] m = mMask.getMask();
			// Flips the cell in the controller's array; it shows as shaded on the next paint.
			m[y][x] = !m[y][x];
		}

		@Override
		public void mouseEntered(MouseEvent arg0) { }

		@Override
		public void mouseExited(MouseEvent arg0) { }

		@Override
		public void mousePressed(MouseEvent arg0) { }

		@Override
		public void mouseReleased(MouseEvent arg0) { }
	};

	/**
	 * Builds the right-click menu whose items enable, disable or reset all privacy masks through
	 * the controller.
	 */
	public void setClickMenu(final StreamController controller){
		this.controller = controller;
		mMenu = new JPopupMenu();
		mEnableMaskItem = new JMenuItem("Enable all");
		mEnableMaskItem.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent e ) {
				controller.getPrivacyMask().enablePrivacyMask(true);
			}
		});

		mDisableMaskItem = new JMenuItem("Disable all");
		mDisableMaskItem.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent e ) {
				controller.getPrivacyMask().enablePrivacyMask(false);
			}
		});

		mResetMaskItem = new JMenuItem("Reset all");
		mResetMaskItem.addActionListener(new ActionListener(){
			public void actionPerformed( ActionEvent e ) {
				controller.getPrivacyMask().resetPrivacyMask();
			}
		});

		mMenu.add(mEnableMaskItem);
		mMenu.add(mDisableMaskItem);
		mMenu.add(mResetMaskItem);
	}
}
