/*
 * Builds the chat rows of the account menu from a service view for one viewer. When the view
 * carries a code and the viewer has owner rights, it shows the code, the verification link and the
 * sign-in steps; otherwise it shows the state and the login name. Console viewers get the link as
 * plain text, while players get click actions to copy the code or open the link. Both layouts end
 * with the navigation row leading back to the main menu.
 */
package pl.mc.hazam.core.platform.fabric;

import java.net.URI;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.core.modules.accounts.AccountService;
import pl.mc.hazam.core.modules.localization.CoreMessages;

/** Renders account state only; handlers keep ownership of authentication and orchestration. */
final class AccountMenu {
    private final CoreMessages messages;
    private final boolean console;
    private final boolean owner;

    AccountMenu(CoreMessages messages, boolean console, boolean owner) {
        this.messages = messages;
        this.console = console;
        this.owner = owner;
    }

    List<Component> render(AccountService.View view) {
        var table = new ChatTable(messages.text(console, "account.title"));
        // Non-owners never see a pending code, even when one exists; they get the state view
        // instead.
        if (!view.code().isEmpty() && owner) {
            var code = Component.literal(view.code())
                    .withStyle(ChatFormatting.AQUA)
                    .withStyle(s -> s.withBold(true));
            // The console cannot click, so it gets the bare code without a copy action.
            if (!console) code.withStyle(s -> s.withClickEvent(new ClickEvent.CopyToClipboard(view.code())));
            table.add(text("account.connect.code", ChatFormatting.GRAY).append(code)).gap();
            var link = text("account.connect.link", ChatFormatting.GOLD);
            // On the console, the URI is printed after the label; players click the label instead.
            // URI.create throws if the string is not a valid URI.
            if (console) link.append(Component.literal(" " + view.verificationUri()));
            else link.withStyle(s -> s.withClickEvent(new ClickEvent.OpenUrl(URI.create(view.verificationUri()))));
            table.add(link).gap();
            table.add(text("account.connect.sign-in", ChatFormatting.GRAY));
            // Detail rows use the plain bar marker instead of a branch marker, so these steps read
            // as one block under the sign-in row.
            table.detail(text("account.connect.profile", ChatFormatting.GRAY));
            table.detail(text("account.connect.section", ChatFormatting.GRAY));
            table.detail(text("account.connect.connections", ChatFormatting.GRAY));
            table.detail(text("account.connect.enter", ChatFormatting.GRAY));
            table.gap().add(text("account.connect.expires", ChatFormatting.YELLOW));
        } else {
            table.add(text("account.state." + view.state(),
                    view.state() == AccountService.State.ACTIVE ? ChatFormatting.GREEN : ChatFormatting.YELLOW));
            if (!view.login().isEmpty()) {
                table.add(Component.literal(messages.text(console, "account.user", view.login()))
                        .withStyle(ChatFormatting.AQUA));
            }
            table.gap();
            // The help line is added only for the console.
            if (console) table.add(text("account.help", ChatFormatting.GRAY));
        }
        table.gap().add(ChatNavigation.root(messages, console));
        return table.build();
    }

    private MutableComponent text(String key, ChatFormatting color) {
        return Component.literal(messages.text(console, key)).withStyle(color);
    }
}
