#!/usr/bin/env python3
# Stands in for the app's art (not in this project): makes the placeholders of src/main/res/drawable
# that carry a word, the images of the image buttons that have no text of their own. Each is one
# solid shape with its word, in the placeholders' scheme: hue from the md5 of the name, shape from its
# third byte (square, circle, rounded square), green for an "on" state and grey for an "off" one; the
# word is black or white, whichever reads better. The other placeholders are plain shapes of the same
# scheme. Needs ImageMagick's convert.
# Run from anywhere: python3 stubs/data/make-placeholders.py
import colorsys, hashlib, os, subprocess

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'src', 'main', 'res', 'drawable')
FONT = '/usr/share/fonts/truetype/dejavu/DejaVuSansCondensed-Bold.ttf'
ON, OFF = (23, 183, 20), (140, 140, 140)
STATE = {'maprotationstop': OFF, 'pauseon': ON, 'pointsoff': OFF, 'pointson': ON}

WORDS = {  # drawable: its word ('\n' breaks the line)
	'zoomin': 'Zoom\nin', 'zoomout': 'Zoom\nout', 'mapsreentype': 'Map\nsize', 'maplocation': 'Maps',
	'maprotation': 'Rotate\non', 'maprotationstop': 'Rotate\noff', 'pause': 'Freeze', 'pauseon': 'Frozen',
	'pointson': 'Places\non', 'pointsoff': 'Places\noff', 'centerongps': 'My\nGPS', 'mapgps': 'Use\nGPS',
	'workmodecar': 'Car', 'workmodefootprint': 'Walk', 'workmodepointingup': 'Camera', 'workmodeglobe': 'Map',
	'menulefticon': 'Menu', 'newcancel': 'Close', 'cancel': 'Cancel', 'confirm': 'OK', 'arrowleft': 'Back',
	'info': 'Info', 'centerg': 'Centre', 'azimuthb': 'Aim', 'googlenavigation': 'Navi-\ngate',
	'share': 'Share', 'addfav': 'Add\nfav.', 'delfav': 'Del.\nfav.', 'navigationup': 'Parent',
	'navigationdown': 'Inside', 'routetrack': 'Start\nroute', 'arrowboth': 'Route\nway', 'confbutton': 'Setup',
	'hintmode': 'Options', 'compass': 'Compass', 'search': 'Filter', 'details': 'Groups\non',
	'detailsrev': 'Groups\noff', 'searchpointslist': 'List', 'pointslistsmall': 'List',
	'altitiudeprofile': 'Profile', 'calendaricon': 'Date', 'smallcalendar': 'Date', 'mapsetup': 'Type\nin',
	'play': 'Play', 'audiopause': 'Pause', 'downloadbig': 'Down-\nload', 'moderoutenbutton': 'Routes',
	'ar150': '150 m', 'ar300': '300 m', 'ar1000': '1 km', 'ar4000': '4 km', 'ar8000': '8 km', 'ar20000': '20 km',
	'modetourismscreen': 'Sights', 'modefoodscreen': 'Food', 'modeaccomodscreen': 'Stay',
	'modeentertainmentscreen': 'Fun', 'modeculturescreen': 'Culture', 'modeothersscreen': 'Other',
	'modeeventsscreen': 'Events', 'moderoutescreen': 'Routes', 'modemapscreen': 'Map',
	'modeunknownscreen': '?', 'questionmarks': '?', 'mobikinstall': 'Install', 'mobikupgrade2': 'Update',
	'mobikcontact': 'Contact', 'azfilter': 'A-Z', 'distancefilter': 'Near', 'rankingfilter': 'Rank',
}

def colour(name):
	md = hashlib.md5(name.encode()).digest()
	rgb = STATE.get(name) or tuple(round(c * 255) for c in colorsys.hsv_to_rgb(int.from_bytes(md[:2], 'big') / 65536, 0.86, 0.784))
	return rgb, md[2] % 3

def lum(rgb):  # relative luminance, for the contrast of the word
	c = [v / 255 for v in rgb]
	c = [v / 12.92 if v <= 0.03928 else ((v + 0.055) / 1.055) ** 2.4 for v in c]
	return 0.2126 * c[0] + 0.7152 * c[1] + 0.0722 * c[2]

def make(name, word, size):
	rgb, shape = colour(name)
	k, e = size / 48, size - 1 - size / 12
	draw = ['rectangle %g,%g %g,%g' % (4 * k, 4 * k, e, e), 'circle %g,%g %g,%g' % (23.5 * k, 23.5 * k, 23.5 * k, 4 * k),
		'roundrectangle %g,%g %g,%g %g,%g' % (4 * k, 4 * k, e, e, 10 * k, 10 * k)][shape]
	ink = 'black' if (lum(rgb) + 0.05) / 0.05 > 1.05 / (lum(rgb) + 0.05) else 'white'
	lines = word.count('\n') + 1  # the text box stays inside the shape
	box = '%dx%d' % ((36 - 2 * lines if shape == 1 else 40) * k, (12 + 8 * lines if shape == 1 else 6 + 14 * lines) * k)
	subprocess.run(['convert', '-size', '%dx%d' % (size, size), 'xc:none', '-fill', 'rgb(%d,%d,%d)' % rgb, '-draw', draw,
		'(', '-size', box, '-background', 'none', '-fill', ink, '-font', FONT, '-gravity', 'center', 'label:' + word, ')',
		'-gravity', 'center', '-composite', '-strip', '-define', 'png:exclude-chunks=date,time', 'PNG32:' + os.path.join(OUT, name + '.png')], check=True)

for name, word in WORDS.items():
	make(name, word, 24 if name in ('pointslistsmall', 'smallcalendar') else 48)
