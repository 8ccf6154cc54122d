package com.tallenor.touchremove2;

/**
 * The active tool and how touches on the picture are stroked. Every factory returns a new
 * instance, because the patch tool's stroke mode changes from Lasso to Move after the outline.
 */
public class ImageProcessor {
    public enum ToolType { Zoom, Inpaint, Patch, Clone }
    public enum StrokeMode { Eraser, Pencil, Lasso, Move }

    public ToolType toolType;
    public StrokeMode strokeMode;

    private ImageProcessor(ToolType toolType, StrokeMode strokeMode) {
        this.toolType = toolType;
        this.strokeMode = strokeMode;
    }

    /**
     * The start state: the zoom tool.
     */
    public static ImageProcessor getInstance() {
        return zoomTool();
    }

    public static ImageProcessor zoomTool() {
        return new ImageProcessor(ToolType.Zoom, StrokeMode.Move);
    }

    public static ImageProcessor inpaintTool() {
        return new ImageProcessor(ToolType.Inpaint, StrokeMode.Lasso);
    }

    public static ImageProcessor patchTool() {
        return new ImageProcessor(ToolType.Patch, StrokeMode.Lasso);
    }

    public static ImageProcessor cloneTool() {
        return new ImageProcessor(ToolType.Clone, StrokeMode.Pencil);
    }
}
