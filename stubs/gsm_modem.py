#!/usr/bin/env python3
"""Stands in for a GSM modem on a serial port (for zenvirix.sms.MeSerial and the org.smslib stand-in).

It opens a pseudo-terminal and answers AT commands in SMS text mode, like a modem with a SIM:
  python3 stubs/gsm_modem.py [--link /dev/ttyS80] [--inbox FILE] [--sent FILE] [--pin 1234]
--inbox  SMS held on the SIM at start, one a line: "+391234567890 text of the sms" (# lines are skipped)
--sent   file the SMS sent through the modem are appended to, one a line: "+391234567890 text"
--pin    SIM PIN the modem asks for (AT+CPIN? answers SIM PIN until AT+CPIN="pin")
--link   also makes a symlink with that name to the pty, removed on exit (under /dev it needs root)
Lines typed on standard input, in the inbox format, arrive as new SMS while it runs.
The modem's character set is ISO-8859-1: a character outside it is sent as '?'.
Standard output: first "READY <port> <pty>", then one line "+391234567890 text" per SMS sent.
The AT commands received are logged on standard error. Stop it with Ctrl-C or SIGTERM.
The Java side (nrjavaserial 5.2.1) finds a /dev/pts/N port only when it is named in a system property:
  java -Dgnu.io.rxtx.SerialPorts=<port> ...   (and <port> is the port name to open);
a --link /dev/ttyS* name is also found without it, by nrjavaserial's own scan of /dev.
"""
import argparse
import os
import select
import signal
import sys
import time
import tty

MANUFACTURER = "gsm_modem.py"
MODEL = "GSM modem stand-in"
SERIAL_NO = "350000000000001"
CTRL_Z = 0x1A
ESC = 0x1B


def log(msg):
    print(msg, file=sys.stderr, flush=True)


class Modem:
    def __init__(self, fd, pin, sent_file):
        self.fd = fd
        self.pin = pin
        self.sent_file = sent_file
        self.echo = True
        self.text_mode = False
        self.smsc = ""
        self.sms = {}  # index -> [stat, originator, date, text]
        self.next_index = 1
        self.next_ref = 1
        self.line = bytearray()
        self.recipient = None  # set while the text of an AT+CMGS is being typed

    def add_sms(self, line):
        line = line.strip()
        if not line or line.startswith("#"):
            return
        originator, _, text = line.partition(" ")
        date = time.strftime("%y/%m/%d,%H:%M:%S+00", time.gmtime())
        self.sms[self.next_index] = ["REC UNREAD", originator, date, text]
        log("holding sms %d from %s: %s" % (self.next_index, originator, text))
        self.next_index += 1

    def write(self, text):
        os.write(self.fd, text.encode("latin1", "replace"))

    def reply(self, *lines):
        self.write("".join("\r\n%s\r\n" % l for l in lines))

    def feed(self, data):
        for b in data:
            if self.recipient is not None:
                self.sms_byte(b)
                continue
            if self.echo:
                os.write(self.fd, bytes([b]))
            if b == 0x0D:
                cmd = self.line.decode("latin1").strip()
                self.line.clear()
                if cmd:
                    log("<< " + cmd)
                    self.command(cmd)
            elif b != 0x0A:
                self.line.append(b)

    def sms_byte(self, b):
        if b == CTRL_Z:
            try:
                text = self.line.decode("utf-8")
            except UnicodeDecodeError:
                text = self.line.decode("latin1")
            self.line.clear()
            record = "%s %s" % (self.recipient, text.replace("\r\n", "\\n").replace("\n", "\\n").replace("\r", "\\n"))
            self.recipient = None
            if self.sent_file:
                with open(self.sent_file, "a", encoding="utf-8") as f:
                    f.write(record + "\n")
            print(record, flush=True)
            log("sent sms %d to %s" % (self.next_ref, record))
            self.reply("+CMGS: %d" % self.next_ref, "OK")
            self.next_ref += 1
        elif b == ESC:
            self.line.clear()
            self.recipient = None
            self.reply("OK")
        else:
            self.line.append(b)

    def command(self, cmd):
        up = cmd.upper()
        if not up.startswith("AT"):
            return self.reply("ERROR")
        arg = cmd[cmd.find("=") + 1:].strip().strip('"') if "=" in cmd else ""
        if up in ("AT", "ATQ0", "ATV1"):
            self.reply("OK")
        elif up == "ATA":
            self.reply("NO CARRIER")
        elif up == "ATZ":
            self.echo = True
            self.reply("OK")
        elif up in ("ATE0", "ATE1"):
            self.echo = up == "ATE1"
            self.reply("OK")
        elif up.startswith("ATI"):
            n = up[3:] or "0"
            self.reply(MODEL if n == "0" else "%s ATI%s" % (MANUFACTURER, n), "OK")
        elif up == "AT+CGMI":
            self.reply(MANUFACTURER, "OK")
        elif up == "AT+CGMM":
            self.reply(MODEL, "OK")
        elif up == "AT+CGSN":
            self.reply(SERIAL_NO, "OK")
        elif up == "AT+CPIN?":
            self.reply("+CPIN: SIM PIN" if self.pin else "+CPIN: READY", "OK")
        elif up.startswith("AT+CPIN="):
            if not self.pin or arg == self.pin:
                self.pin = None
                self.reply("OK")
            else:
                self.reply("+CME ERROR: 16")
        elif up == "AT+CMGF?":
            self.reply("+CMGF: %d" % self.text_mode, "OK")
        elif up.startswith("AT+CMGF="):
            self.text_mode = arg == "1"
            self.reply("OK")
        elif up == "AT+CSCA?":
            self.reply('+CSCA: "%s",145' % self.smsc, "OK")
        elif up.startswith("AT+CSCA="):
            self.smsc = arg.split('"')[0]
            self.reply("OK")
        elif self.pin and up.startswith("AT+CMG"):
            self.reply("+CMS ERROR: 311")
        elif up.startswith("AT+CMG") and not self.text_mode:
            self.reply("+CMS ERROR: 303")  # this stand-in speaks text mode only
        elif up.startswith("AT+CMGL"):
            self.list_sms(arg.upper() or "REC UNREAD")
        elif up.startswith("AT+CMGD="):
            index = int(arg.split(",")[0]) if arg.split(",")[0].isdigit() else 0
            if index in self.sms:
                log("deleted sms %d" % index)
                del self.sms[index]
                self.reply("OK")
            else:
                self.reply("+CMS ERROR: 321")
        elif up.startswith("AT+CMGS="):
            self.recipient = arg
            self.write("\r\n> ")
        else:
            self.reply("ERROR")

    def list_sms(self, stat):
        out = ""
        for index in sorted(self.sms):
            s = self.sms[index]
            if stat == "ALL" or stat == s[0]:
                out += '\r\n+CMGL: %d,"%s","%s",,"%s"\r\n%s' % (index, s[0], s[1], s[2], s[3])
                s[0] = "REC READ"
        self.write(out + "\r\n\r\nOK\r\n")


def main():
    ap = argparse.ArgumentParser(description="Stands in for a GSM modem on a pseudo-terminal.")
    ap.add_argument("--link", help="symlink to make to the pty, e.g. /dev/ttyS80")
    ap.add_argument("--inbox", help="file of SMS held at start: '+391234567890 text' a line")
    ap.add_argument("--sent", help="file the sent SMS are appended to")
    ap.add_argument("--pin", help="SIM PIN the modem asks for")
    args = ap.parse_args()

    master, slave = os.openpty()
    tty.setraw(slave)  # no echo of our answers back to us before a client sets the port up
    # the slave stays open here too, so the master never sees EIO while no client has the port open
    pty_name = os.ttyname(slave)
    port = pty_name
    if args.link:
        if os.path.islink(args.link):
            os.unlink(args.link)
        os.symlink(pty_name, args.link)
        port = args.link

    modem = Modem(master, args.pin, args.sent)
    if args.inbox:
        with open(args.inbox, encoding="utf-8") as f:
            for line in f:
                modem.add_sms(line)

    def stop(*_):
        raise SystemExit(0)
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)

    print("READY %s %s" % (port, pty_name), flush=True)
    inputs = [master, sys.stdin.fileno()]
    typed = b""
    try:
        while True:
            for fd in select.select(inputs, [], [])[0]:
                data = os.read(fd, 4096)
                if fd == master:
                    modem.feed(data)
                elif data:
                    *lines, typed = (typed + data).split(b"\n")
                    for line in lines:
                        modem.add_sms(line.decode("utf-8"))
                else:
                    inputs.remove(fd)  # end of standard input: keep serving the port
    finally:
        if args.link and os.path.islink(args.link):
            os.unlink(args.link)


if __name__ == "__main__":
    main()
