import javax.microedition.lcdui.Graphics;

final class SpriteNode {
    /* Fixed point, relative to the parent nodes */
    int x; 
    int y; 
    /* Transformation passed to the sprite */
    int transform; 
    Sprite frameSet; /* Resource manager Sprite */
    int sequenceId; 
    int frameIndex; 
    int frameTick; 
    int[] bounds;
    SpriteNode parent; /* Parent node */
    
    SpriteNode() {}
    
    SpriteNode(Sprite resSprite, int x, int y, SpriteNode parent) {
	// Positions are fixed point with 8 fraction bits, so 10 pixels is stored as 2560.
	this.x = x << 8;
	this.y = y << 8;
	this.frameSet = resSprite;
	this.bounds = new int[4];
	this.parent = parent;
    }
    
    SpriteNode(SpriteNode other) {
	this.x = other.x;
	this.y = other.y;
	this.transform = other.transform;
	this.frameSet = other.frameSet;
	this.sequenceId = other.sequenceId;
	this.frameIndex = other.frameIndex;
	this.frameTick = other.frameTick;
	// The bounds array is shared, not copied, so getBounds on either node overwrites the other's
	// values.
	this.bounds = other.bounds;
	this.parent = other.parent;
    }
    
    final void setSequence(int sequenceID) {
	setSequence(sequenceID, false);
    }
    
    /* Set a sequence */
    /*
     * 
     * @param sequence The sequence to set
     * @param hard Restart even if the sequence is already set
     */
    final void setSequence(int sequence, boolean hard) {
	if (sequence != sequenceId || hard) {
	    sequenceId = sequence;
	    frameIndex = 0;
	    frameTick = 0;
	}
    }
    
    /* Have we finished the sequence? */
    /*
     * 
     * @return Yes or no
     */
    final boolean isEnded() {
	if (sequenceId < 0)
	    return true;
	// Ended means the last frame and, unless its duration is 0, its last tick. sequenceFrameCounts
	// holds the frame count as an unsigned byte.
	if (frameIndex != (frameSet.sequenceFrameCounts[sequenceId] & 0xff) - 1)
	    return false;
	int duration = frameSet.getFrameDuration(sequenceId, frameIndex);
	if (duration != 0 && frameTick != duration - 1)
	    return false;
	return true;
    }
    
    /* How long is a sequence? */
    /*
     * 
     * @param sequence The sequence
     * 
     * @return Sum of the frame durations
     */
    final int getSequenceDuration(int sequence) {
	int total = 0;
	int frameCount = frameSet.sequenceFrameCounts[sequence] & 0xff;
	for (int frame = 0; frame < frameCount; frame++)
	    total += frameSet.getFrameDuration(sequence, frame);
	return total;
    }
    
    /* Render a node at the given position */
    /*
     * 
     * @param graphics The graphics object to render to
     * @param x Absolute X position
     * @param y Absolute Y position
     * @param sequence The sequence to render
     */
    final void renderAt(Graphics graphics, int x, int y, int sequence) {
	// setSequence resets frame and tick only when the sequence changes.
	setSequence(sequence);
	// The draw mode follows the signs. frameTick >= 0 draws the animated frame, otherwise
	// sequenceId >= 0 draws a single frame, otherwise frameIndex >= 0 draws all parts.
	if (frameTick >= 0)
	    frameSet.drawPartTransformed(graphics, sequenceId, frameIndex, x, y,
				  transform, 0, 0);
	else if (sequenceId >= 0)
	    frameSet.drawFrame(graphics, sequenceId, x, y, transform);
	else if (frameIndex >= 0)
	    frameSet.drawAllParts(graphics, frameIndex, x, y, transform,
				  0, 0);
    }
    
    /* Render */
    /*
     * 
     * @param g The graphics object to render to
     */
    final void render(Graphics g) {
	if (frameSet == null)
	     return;

	int absoluteX = x;
	int absoluteY = y;
	// Parent offsets are summed in fixed point before converting to pixels.
	for (SpriteNode node = parent; node != null; node = node.parent) {
	    absoluteX += node.x;
	    absoluteY += node.y;
	}
	absoluteX = toPixelX(absoluteX);
	absoluteY = toPixelY(absoluteY);
	if (frameTick >= 0)
	    frameSet.drawPartTransformed(g, sequenceId, frameIndex, absoluteX, absoluteY,
				  transform, 0, 0);
	else if (sequenceId >= 0)
	    frameSet.drawFrame(g, sequenceId, absoluteX, absoluteY,
				    transform);
	else if (frameIndex >= 0)
	    frameSet.drawAllParts(g, frameIndex, absoluteX, absoluteY,
				  transform, 0, 0);
    }
    
    /* Get width */
    /*
     * 
     * @return The width
     */
    final int getWidth() {
	int[] rect = getBounds();
	return toPixelX(rect[2] - rect[0]);
    }
    
    /* Get height */
    /*
     * 
     * @return The height
     */
    final int getHeight() {
	int[] rect = getBounds();
	return toPixelY(rect[3] - rect[1]);
    }
    
    /* Position of a marker (a part without an image) of the current frame */
    /*
     * 
     * @param marker The marker to look up, counted among the parts without an image
     * 
     * @return The position [x, y], or null if the frame has no such marker
     */
    final int[] getMarkerPosition(int marker) {
	int[] position = new int[2];
	position[0] = x >> 8;
	position[1] = y >> 8;
	return frameSet.getPartOffsets(sequenceId, frameIndex, position, transform, marker);
    }
    
    /* Advance a frame */
    final void advanceFrame() {
	if (frameSet == null)
	    return;
	if (frameTick < 0)
	    return;
	int duration = frameSet.getFrameDuration(sequenceId, frameIndex);
	// A duration of 0 holds the frame forever.
	if (duration == 0)
	    return;
	frameTick++;
	if (duration > frameTick)
	    return;
	frameTick = 0;
	frameIndex++;
	// Wraps to frame 0 after the last, so the animation loops. With duration 3 the frame changes
	// on every third call.
	if (frameIndex >= (frameSet.sequenceFrameCounts[sequenceId] & 0xff))
	    frameIndex = 0;
    }
    
    /* Get the bounds of the node */
    /*
     * 
     * @return The bounds [left, top, right, bottom]
     */
    final int[] getBounds() {
	if (bounds == null)
	    bounds = new int[4];
	// Bounds use the node's own position only. isOnScreen adds the parent offsets.
	if (frameSet != null) {
	    if (frameTick >= 0)
		frameSet.computePartQuad(bounds, sequenceId, frameIndex, x,
					      y, transform, 0, 0);
	    else if (sequenceId >= 0)
		frameSet.computeRect(bounds, sequenceId, x, y);
	    else if (frameIndex >= 0) {
		frameSet.computeFrameQuad(bounds, frameIndex, x, y,
					      transform, 0, 0);
	    }
	}
	return bounds;
    }
    
    final boolean isOnScreen() {
	boolean visible = false;
	int offsetX = 0;
	int offsetY = 0;
	for (SpriteNode node = parent; node != null;
	     node = node.parent) {
	    offsetX += node.x;
	    offsetY += node.y;
	}
	int[] rect = getBounds();
	// Limits are the 240x320 screen in the same fixed point as the bounds. Edges touching 0 count
	// as visible.
	if (rect[0] + offsetX < 61440 && rect[2] + offsetX >= 0 && rect[1] + offsetY < 81920 && rect[3] + offsetY >= 0)
	    visible = true;
	return visible;
    }
    
    private static int toPixelX(int value) {
	// The arithmetic shift rounds toward negative infinity: -100 becomes -1.
	value >>= 8;
	return value;
    }
    
    private static int toPixelY(int value) {
	value >>= 8;
	return value;
    }
}
