-- Example LuaMine script. Every *.lua file in this folder is run in name order when the server
-- has loaded and on /valrevia reload; main() is called after them.
local mc = require("Minecraft")

function main()
    mc.log("example.lua loaded on " .. mc.getVersion())
end

-- Event handlers are global functions; player is a table with methods.
function onPlayerJoin(player)
    player:sendMessage("&aWelcome, " .. player:getName() .. "!")
end

-- /hello [name]: sender is the player or the console, args a table of the words typed.
mc.command("hello")
    :description("Says hello")
    :usage("/hello [name]")
    :execute(function(sender, args)
        sender:sendMessage(mc.color("&eHello, " .. (args[1] or sender:getName()) .. "!"))
    end)
    :register()
