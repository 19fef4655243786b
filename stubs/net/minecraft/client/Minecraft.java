// Stand-in for Minecraft 1.20.1 (not the game's code): the client instance, holding the parts the
// project reads. It opens no window and draws nothing.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.server.MinecraftServer;

public class Minecraft {

    private static Minecraft instance;

    /** level. */
    public ClientLevel f_91073_;
    /** player. */
    public LocalPlayer f_91074_;
    /** screen. */
    public Screen f_91080_;
    /** options. */
    public final Options f_91066_ = new Options();
    /** font. */
    public final Font f_91062_ = new Font();
    /** keyboardHandler. */
    public final KeyboardHandler f_91068_ = new KeyboardHandler();
    /** mouseHandler. */
    public final MouseHandler f_91067_ = new MouseHandler();

    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private Window window;
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    public Minecraft(Window window) {
        this.window = window;
        instance = this;
    }

    /** getInstance. */
    public static Minecraft m_91087_() {
        return instance;
    }

    /** getWindow. */
    public Window m_91268_() {
        return window;
    }

    /** Stand-in only. */
    public void setWindow(Window window) {
        this.window = window;
    }

    /** getConnection; null when not connected. */
    public ClientPacketListener m_91403_() {
        return connection;
    }

    /** Stand-in only: joining or leaving a server. */
    public void setConnection(ClientPacketListener connection) {
        this.connection = connection;
    }

    /** hasSingleplayerServer. */
    public boolean m_91091_() {
        return singleplayerServer != null;
    }

    /** Stand-in only: the integrated server a single-player world runs on; null on a remote server. */
    public void setSingleplayerServer(MinecraftServer server) {
        this.singleplayerServer = server;
    }

    /** renderBuffers. */
    public RenderBuffers m_91269_() {
        return renderBuffers;
    }

    /** getEntityRenderDispatcher. */
    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    /** setScreen: the old screen is removed, then the new one laid out for the window. */
    public void m_91152_(Screen screen) {
        if (f_91080_ != null) {
            f_91080_.m_7861_();
        }
        f_91080_ = screen;
        if (screen != null) {
            int width = window == null ? 0 : window.m_85445_();
            int height = window == null ? 0 : window.m_85446_();
            screen.m_6575_(this, width, height);
        }
    }
}
