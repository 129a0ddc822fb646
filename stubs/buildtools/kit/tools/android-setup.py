# Stand-in for the bundled build tools' setup script (kit/tools/android-setup.py), which the
# app's BuildService runs through the Python launcher for three of the wizard's steps:
#   firmware WORK            leaves PSVUPDAT.PUP and PSP2UPDAT.PUP in WORK/firmware. Files the
#                            user imported there are kept; the others are small placeholders for
#                            what the real tool downloads from Sony's server, which can't be had.
#   check GAME               fails unless a title installed under GAME/fs/ux0/app has an eboot.bin.
#   build GAME WORK TOOLCHAIN --stamp S
#                            writes GAME/ssd_aot_<title>.so for each installed title (placeholders
#                            for the recompiled code, made from the title's elf dumps in
#                            GAME/<id>/elfdumps/<title>) and GAME/android-build.json with the stamp.
# It reports as BuildService reads it: "@ step TEXT", "@ progress DONE TOTAL [UNIT]", bare
# "DONE/TOTAL" lines (files), "@ error REASON" and the exit code (1 on failure).
import argparse
import hashlib
import json
import os
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.dirname(os.path.abspath(__file__))))
FIRMWARE = ["PSVUPDAT.PUP", "PSP2UPDAT.PUP"]


class Failure(Exception):
    pass


class Parser(argparse.ArgumentParser):
    def error(self, message):
        raise Failure(message)


def folder(path):
    if not os.path.isdir(path):
        raise Failure("no such folder: " + path)
    return path


def titles(game):
    apps = os.path.join(game, "fs", "ux0", "app")
    names = sorted(os.listdir(apps)) if os.path.isdir(apps) else []
    return [name for name in names if os.path.isfile(os.path.join(apps, name, "eboot.bin"))]


def firmware(args):
    print("@ step Getting the firmware files", flush=True)
    where = os.path.join(args.work, "firmware")
    os.makedirs(where, exist_ok=True)
    for done, name in enumerate(FIRMWARE, 1):
        path = os.path.join(where, name)
        if os.path.isfile(path):
            print("%s: already here, kept" % name)
        else:
            with open(path, "w") as out:
                out.write("placeholder for %s from Sony's server\n" % name)
            print("%s: placeholder written" % name)
        print("@ progress %d %d firmware files" % (done, len(FIRMWARE)), flush=True)


def check(args):
    print("@ step Checking the installed titles", flush=True)
    found = titles(args.game)
    for done, title in enumerate(found, 1):
        print("%s: eboot.bin found" % title)
        print("@ progress %d %d" % (done, len(found)), flush=True)
    if not found:
        raise Failure("no installed title has an eboot.bin in "
                      + os.path.join(args.game, "fs", "ux0", "app"))


def build(args):
    with open(os.path.join(ROOT, "game.json")) as source:
        game_id = json.load(source)["id"]
    found = titles(args.game)
    if not found:
        raise Failure("no installed title to build")
    print("@ step Building the native code of " + ", ".join(found), flush=True)
    for done, title in enumerate(found, 1):
        dumps = os.path.join(args.game, game_id, "elfdumps", title)
        elfs = sorted(name for name in os.listdir(dumps) if name.endswith("_eboot.elf")) \
            if os.path.isdir(dumps) else []
        if not elfs:
            raise Failure("%s has no elf dump in %s: run the game's dump step again"
                          % (title, dumps))
        digest = hashlib.sha256()
        for name in elfs:
            with open(os.path.join(dumps, name), "rb") as elf:
                digest.update(elf.read())
        with open(os.path.join(args.game, "ssd_aot_%s.so" % title), "w") as out:
            out.write("placeholder for the code recompiled from %s (sha256 %s) with %s\n"
                      % (", ".join(elfs), digest.hexdigest(), args.toolchain))
        print("%d/%d" % (done, len(found)), flush=True)
    with open(os.path.join(args.game, "android-build.json"), "w") as out:
        json.dump({"stamp": args.stamp, "titles": found}, out)
    print("built " + ", ".join(found))


def main(argv):
    parser = Parser(prog="android-setup.py")
    steps = parser.add_subparsers(dest="command", required=True)
    step = steps.add_parser("firmware")
    step.add_argument("work")
    step = steps.add_parser("check")
    step.add_argument("game", type=folder)
    step = steps.add_parser("build")
    step.add_argument("game", type=folder)
    step.add_argument("work")
    step.add_argument("toolchain", type=folder)
    step.add_argument("--stamp", required=True)
    try:
        args = parser.parse_args(argv)
        {"firmware": firmware, "check": check, "build": build}[args.command](args)
    except (Failure, OSError) as failure:
        print("@ error " + str(failure), flush=True)
        return 1
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
