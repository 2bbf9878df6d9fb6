/*
 * Builds a systemd unit with the description and network ordering in the main section, followed by
 * [Service] and [Install] as added content.
 */
package com.install4j.runtime.installer.platform.unix;

/**
 * A systemd unit for a service launcher. With systemd 240 and newer the launcher runs in the
 * foreground (Type=exec), otherwise it forks into the background.
 */
public class ServiceFile extends UnixConfigFile {
    private ServiceFile() {
        super("Unit");
    }

    /**
     * execType picks the start command. Type=exec runs "start-launchd", and otherwise Type=forking
     * runs "start". Both variants stop with "stop", and WantedBy=multi-user.target lets the unit
     * be enabled for the normal multi-user boot.
     */
    public static ServiceFile createForServiceLauncher(String executablePath, String name, boolean execType) {
        ServiceFile serviceFile = new ServiceFile();
        serviceFile.addToMain("Description", name);
        serviceFile.addToMain("After", "network.target");
        StringBuilder service = new StringBuilder("[Service]\n");
        if (execType) {
            service.append("Type=exec\nExecStart=").append(executablePath).append(" start-launchd\n");
        } else {
            service.append("Type=forking\nExecStart=").append(executablePath).append(" start\n");
        }
        service.append("ExecStop=").append(executablePath).append(" stop\n");
        service.append("\n[Install]\nWantedBy=multi-user.target\n");
        serviceFile.addContent(service.toString());
        return serviceFile;
    }
}
